package com.garnorio.core.debug;

import java.util.List;
import java.util.Set;

/**
 * Interface for gateways retrieving data from various sources for a debug context.
 *
 */
public interface IDebugGateway {

	/**
	 *  Register the gateway instructions for gathering data.
	 */
	public void register(IDebugData gateway);

	/**
	 * Gets the formatted data corresponding to the provided set of keys.
	 */
	public List<String> getDebugData(Set<String> keys, boolean isFilterOn);
}
