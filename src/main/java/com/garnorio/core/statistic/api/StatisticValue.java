package com.garnorio.core.statistic.api;

/**
 * A current value reported by a statistic handler; T is the type of the value.
 */
public class StatisticValue<T> {
}
