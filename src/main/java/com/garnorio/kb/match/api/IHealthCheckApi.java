package com.garnorio.kb.match.api;

/**
 * Interface to check the health of the service
 */
public interface IHealthCheckApi {

    /**
     * Returns the current service health snapshot.
     */
    HealthCheckView checkHealth();

}
