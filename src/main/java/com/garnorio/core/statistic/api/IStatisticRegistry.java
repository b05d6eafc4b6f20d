/*
 * Contract for registering statistic handlers and looking up statistics by StatisticType as
 * string-keyed maps, either untyped or typed to a given class.
 */
package com.garnorio.core.statistic.api;

import java.util.Map;

public interface IStatisticRegistry {

    public void register(IStatisticHandler handler);

    public Map<String, ?> findStatistics(StatisticType statisticType);

    public <T> Map<String, T> findStatistics(StatisticType statisticType, Class<T> clazz);

    public int findNumberOfRegisteredHandlers();

}
