/*
 * Declares one operation that supplies an authentication token as a string.
 */
package com.garnorio.core.authtoken.service;

public interface IAuthTokenProviderService {

	String getAuthToken();

}
