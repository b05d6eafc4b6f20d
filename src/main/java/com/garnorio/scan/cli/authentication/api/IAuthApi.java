package com.garnorio.scan.cli.authentication.api;

import org.springframework.http.HttpHeaders;

/**
 * There are two styles of login: a form login that reports success as a boolean, and an API-key
 * login that returns the headers to send on later requests.
 */
public interface IAuthApi {
	/**
	 * Attempts to authenticate the given credentials.
	 *
	 * @return true if authentication was successful
	 * @throws RuntimeException
	 *             if an error occurred while attempting to authenticate
	 */
	boolean authenticate(String username, String password);

	/**
	 * Attempts to authenticate with an API key.
	 *
	 * @throws RuntimeException
	 *             if an error occurred while attempting to authenticate
	 */
	HttpHeaders login(String apiKey);
}
