/*
 * Implements IMatchApi as an HTTP client. getMatches wraps the signatures in a ListHolder and
 * posts them with a version header to a base URI built from the scheme, host, port and sub-path.
 * It then parses the JSON reply into a map of MatchHolder values keyed by string. setEndPoint
 * computes that URI, first in the constructor and again through a property callback whenever the
 * host or port changes, and each time it replaces the client. A RestException with status 401 is
 * rewritten as a 402 that carries a validation message.
 */
package com.garnorio.kb.match.client;

import com.garnorio.core.json.JsonPage;
import com.garnorio.core.properties.api.Property;
import com.garnorio.core.properties.api.PropertyCallback;
import com.garnorio.core.properties.api.PropertyManager;
import com.garnorio.core.rest.ListHolder;
import com.garnorio.core.rest.client.RestResourceClient;
import com.garnorio.core.rest.client.RestResourcePathBuilder;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.rest.server.RestErrorDataUtil;
import com.garnorio.core.validation.ValidationException;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.KbMatchMessages;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

@Validated
public class KbMatchRestClient implements IMatchApi {

	/**
	 * Tells the server which signature version the posted signatures use; the value is
	 * String.valueOf of the Version.
	 */
	private static final String SCAN_SIGNATURE_VERSION_HTTP_HEADER = "X-BDS-ScanSignatureVersion";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final PropertyManager propertyManager;

	/**
	 * This field is not final because setEndPoint replaces it on each host or port change, and
	 * every request uses whichever client is current.
	 */
	private RestResourceClient<String> client;

	private final RestOperations restTemplate;

	private final String sub;

	private final String scheme;

	private final ValidationExceptionHandler validationExceptionHandler;

	public KbMatchRestClient(final PropertyManager propertyManager, final String scheme, final String subPath,
			final RestOperations restTemplate, ValidationExceptionHandler validationExceptionHandler) {
		this.propertyManager = propertyManager;
		this.restTemplate = restTemplate;
		this.scheme = scheme;

		Property<String> hostProperty = this.propertyManager.getProperty("blackduck.kbmatch.host",
				"caliban");
		Property<Integer> portProperty = this.propertyManager.getIntegerProperty("blackduck.kbmatch.port",
				8081);

		// The sub-path is always held with a leading slash, so kbmatch becomes /kbmatch while
		// /kbmatch stays as it is.
		this.sub = subPath.startsWith("/") ? subPath : "/" + subPath;

		// Rebuild the endpoint whenever host or port change
		PropertyCallback propertyCallback = new ResetEndPointCallBack();
		// Both properties are looked up only to attach this callback; setEndPoint reads their
		// current values itself.
		hostProperty.addCallback(propertyCallback);
		portProperty.addCallback(propertyCallback);
		// This call must come after scheme and sub are assigned, because the URI is built from
		// them.
		setEndPoint();

		this.validationExceptionHandler = validationExceptionHandler;
	}

	public final void setEndPoint() {
		String host = this.propertyManager
				.getRequiredPropertyValue("blackduck.kbmatch.host");
		Integer port = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.port",
				Integer.class);

		String uri = UriComponentsBuilder.newInstance().scheme(this.scheme).host(host).port(port).path(this.sub)
				.build().toUriString();

		this.logger.info("KB Match base URI: {}", uri);
		this.logger.info("Updating kbMatch rest endpoint - host: {} port: {}", host, port);
		// Responses are typed as String, so getMatches receives raw JSON and parses it itself.
		this.client = new RestResourceClient<String>(uri, null, this.restTemplate, String.class);

	}

	@Override
	public Map<String, MatchHolder> getMatches(Version signatureVersion, Collection<NodeSignature> nodeSignatures) {
		long startTime = System.currentTimeMillis();
		try {
			// The signatures are copied into a new list, so later changes to the caller's
			// collection do not alter the request body.
			ListHolder<NodeSignature> nodeSignaturesHolder = new ListHolder<NodeSignature>(
					Lists.newArrayList(nodeSignatures));

			// Add header with scan signature version
			HttpHeaders headers = makeHeaderWithSignatureVersion(signatureVersion);

			// Package up request parts and send them.
			HttpEntity<ListHolder<NodeSignature>> httpEntity = new HttpEntity<ListHolder<NodeSignature>>(
					nodeSignaturesHolder, headers);
			String json = postAndReturnJson((RestResourcePathBuilder) null, httpEntity);

			Map<String, MatchHolder> map = JsonPage.readMap(json, String.class, MatchHolder.class);
			return map;
		} catch (final Exception e) {
			// Logs the elapsed time and then rethrows the same exception unchanged; only unchecked
			// exceptions can reach this point, so no throws clause is needed.
			this.logger.error(
					"Exception in getMatches(nodeSignatures). After " + (System.currentTimeMillis() - startTime)
							+ " ms.", e);
			throw e;
		}
	}

	private HttpHeaders makeHeaderWithSignatureVersion(Version signatureVersion) {
		HttpHeaders headers = new HttpHeaders();
		headers.add(SCAN_SIGNATURE_VERSION_HTTP_HEADER, String.valueOf(signatureVersion));
		return headers;
	}

	/**
	 * Routes every RestException from the client through transformRestException before it leaves
	 * this class.
	 */
	private String postAndReturnJson(final RestResourcePathBuilder restResourcePathBuilder, final Object body) {
		String json = null;
		try {
			json = this.client.postAndReturnJson(restResourcePathBuilder, body);
		} catch (RestException e) {
			RestException transformedRestException = transformRestException(e);
			throw transformedRestException;
		}
		return json;
	}

	/**
	 * Transform the given RestException into a new one if necessary based on
	 * the HTTP status
	 *
	 * @param restException
	 *            exception that may need transforming
	 * @return the transformed exception if necessary; otherwise, return
	 *         <code>restException</code> untouched.
	 */
	private RestException transformRestException(RestException restException) {
		RestException transformedRestException = restException;
		HttpStatus actualHttpStatus = restException.getHttpStatus();
		// Only 401 is rewritten, into a 402 whose error data comes from the KB_MATCH_UNAUTHORIZED
		// message and which keeps the original as its cause. Any other status, including null,
		// returns the original exception.
		if (HttpStatus.UNAUTHORIZED.equals(actualHttpStatus)) {
			ValidationException ve = validationExceptionHandler
					.createValidationException(KbMatchMessages.KB_MATCH_UNAUTHORIZED,
							new Object[] { "KnowledgeBase Match" });
			RestErrorData restErrorData = RestErrorDataUtil.convert(ve);
			transformedRestException = new RestException(HttpStatus.PAYMENT_REQUIRED, restErrorData, restException);
		}
		return transformedRestException;
	}

	protected final class ResetEndPointCallBack extends PropertyCallback {

		@Override
		public void execute() {
			setEndPoint();
		}
	}

}
