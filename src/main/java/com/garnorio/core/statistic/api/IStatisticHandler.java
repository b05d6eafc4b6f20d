/*
 * Contract for a named source of current statistic values, with a per-type support check.
 */
package com.garnorio.core.statistic.api;

import java.util.Collection;

public interface IStatisticHandler {

    String getStatisticHandlerName();

    Collection<StatisticValue<?>> getCurrentValues();

    boolean isSupportedStatisticType(StatisticType statisticType);

}
