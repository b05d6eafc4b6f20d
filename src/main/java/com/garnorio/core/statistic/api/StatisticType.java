package com.garnorio.core.statistic.api;

/**
 * The supported set is built from values(), so a new constant is supported by every
 * AbstractStatisticHandler.
 */
public enum StatisticType {
    FEEDBACK, REGISTRATION, INFREQUENT_FEEDBACK // Types of program contexts statistics relate to
}
