package com.garnorio.core.security;

import java.util.concurrent.Callable;

/**
 * This service is used to allow a thread to execute as a particular user
 */
public interface IRunAsService {

    <T> T runAs(final String userName, Callable<T> callable);

    <T> T runAs(final String userName, T valueIfExecutionFailed, Callable<T> callable);

    <T> T run(final Callable<T> callable);

    <T> T run(final T valueIfExecutionFailed, Callable<T> callable);

}
