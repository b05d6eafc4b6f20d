/*
 * Base for statistic handlers that holds a mandatory name and reports every StatisticType constant
 * as supported, with the support check routed through an overridable getter.
 */
package com.garnorio.core.statistic.api;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractStatisticHandler {
    /**
     * Currently all statistic types are supported by all statistic handlers.
     */
    private static Set<StatisticType> SUPPORTED_STATISTIC_TYPES = Arrays.stream(StatisticType.values())
            .collect(Collectors.toSet());

    private final String statisticHandlerName;

    protected AbstractStatisticHandler(String statisticHandlerName) {
        // A null name fails here with a NullPointerException, so getStatisticHandlerName never
        // returns null.
        this.statisticHandlerName = Objects.requireNonNull(statisticHandlerName,
                "Statistic handler name must be initialized.");
    }

    public String getStatisticHandlerName() {
        return statisticHandlerName;
    }

    public Set<StatisticType> getSupportedStatisticTypes() {
        return SUPPORTED_STATISTIC_TYPES;
    }

    /**
     * Goes through getSupportedStatisticTypes, so a subclass overriding that getter also narrows
     * this check.
     */
    public boolean isSupportedStatisticType(StatisticType statisticType) {
        return getSupportedStatisticTypes().contains(statisticType);
    }

}
