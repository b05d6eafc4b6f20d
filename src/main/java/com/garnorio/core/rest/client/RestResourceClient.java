package com.garnorio.core.rest.client;

import com.garnorio.core.json.JsonPage;
import com.garnorio.core.page.Page;
import com.garnorio.core.rest.ListHolder;
import com.garnorio.core.rest.exception.Rest404Exception;
import com.garnorio.core.rest.exception.RestException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Optional;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implementation to supply a generic implementation for a REST client using an
 * injected {@link RestOperations} (e.g. {@link org.springframework.web.client.RestTemplate}) instance.
 *
 *
 * @param <T>
 *            Type class for this particular client.
 */
public class RestResourceClient<T> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final String restEndPoint;

	private final RestOperations restTemplate;

	private final String singleFullPath;

	private final Class<T> clazz;

	/**
	 * @param scheme
	 *            Scheme to use, either 'http' or 'https'.
	 * @param host
	 *            Host name
	 * @param port
	 *            Port number
	 * @param servicePath
	 *            REST service path, e.g. /blackduck-{@code <service>}/api/v1
	 * @param singleRelativePath
	 *            Relative path added to {@literal restEndPoint} for single item
	 *            REST calls
	 * @param restTemplate
	 *            {@link RestOperations} instance
	 * @param clazz
	 *            Class of this REST client
	 */
	public RestResourceClient(String scheme, String host, int port, String servicePath, String singleRelativePath,
			RestOperations restTemplate, Class<T> clazz) {
		this(UriComponentsBuilder.newInstance().scheme(scheme).host(host).port(port).path(servicePath).build()
				.toUriString(), singleRelativePath, restTemplate, clazz);
	}

	/**
	 * @param restEndPoint
	 *            REST endpoint
	 * @param singleRelativePath
	 *            Relative path added to {@literal restEndPoint} for single item
	 *            REST calls
	 * @param restTemplate
	 *            {@link RestOperations} instance
	 * @param clazz
	 *            Class of this REST client
	 */
	public RestResourceClient(String restEndPoint, String singleRelativePath, RestOperations restTemplate,
			Class<T> clazz) {
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.clazz = clazz;

		// A blank relative path makes single-item calls go to the same URL as collection calls.
		if (StringUtils.isBlank(singleRelativePath)) {
			singleFullPath = restEndPoint;
		} else {
			// A slash is added only when one is missing. For example /api plus "item" gives
			// /api/item, and /api plus "/item" also gives /api/item. A trailing slash on the
			// endpoint is not removed, so it can produce a double slash.
			singleFullPath = restEndPoint + (singleRelativePath.startsWith("/") ? "" : "/") + singleRelativePath;
		}
		logger.info("RestResourceClient created. SingleRelativePath = {}, URI = {} ", singleRelativePath, restEndPoint);
	}

	/**
	 * @param uri
	 *            REST endpoint, e.g.
	 *            https://{@code <host>}/blackduck-{@code <service>}/api/v1
	 * @param singleRelativePath
	 *            Relative path added to {@literal restEndPoint} for single item
	 *            REST calls
	 * @param restTemplate
	 *            {@link RestOperations} instance
	 * @param clazz
	 *            Class of this REST client
	 */
	public RestResourceClient(URI uri, String singleRelativePath, RestOperations restTemplate, Class<T> clazz) {
		this(uri.toString(), singleRelativePath, restTemplate, clazz);
	}

	public void delete(RestResourcePathBuilder path, Object... uriVariables) {
		delete(getUrl(path), uriVariables);
	}

	/**
	 * Deletes the single resource.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 */
	public void deleteSingle(RestResourcePathBuilder path, Object... uriVariables) {
		delete(getUrl(path, singleFullPath), uriVariables);
	}

	/**
	 * Executes a generic rest request
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param method
	 *            {@link HttpMethod}.
	 * @param body
	 *            Request body. Can be null.
	 * @param returnClass
	 *            Return class type.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> S
	 */
	public <S> S execute(RestResourcePathBuilder path, HttpMethod method, Object body, Class<S> returnClass,
			Object... uriVariables) {
		return executeUrl(getUrl(path), method, body, returnClass, uriVariables);
	}

	/**
	 * Executes a generic rest request. The "response" entity of the request is
	 * simply returned as the return type.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param method
	 *            {@link HttpMethod}.
	 * @param body
	 *            Request body. Can be null.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <T> T
	 */
	public T execute(RestResourcePathBuilder path, HttpMethod method, Object body, Object... uriVariables) {
		return execute(path, method, body, clazz, uriVariables);
	}

	/**
	 * Executes against the given URL. Useful for "redirect" URLs.
	 *
	 * @param <S>
	 *            Return class type
	 * @param url
	 *            REST endpoint
	 * @param method
	 *            {@link HttpMethod}.
	 * @param body
	 *            Request body. Can be null.
	 * @param returnClass
	 *            Return class type.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> S
	 */
	public <S> S executeUrl(String url, HttpMethod method, Object body, Class<S> returnClass, Object... uriVariables) {
		// A null request entity sends no body, while an empty HttpEntity would still be created
		// without one.
		final HttpEntity<?> req = body == null ? null : new HttpEntity<Object>(body);
		final ResponseEntity<S> response = exchange(url, method, req, returnClass, uriVariables);
		return response.getBody();
	}

	public <S> S executeUrl(String url, HttpMethod method, Object body, HttpHeaders headers, Class<S> returnClass,
			Object... uriVariables) {
		// A request entity is built when either a body or headers are given, so headers alone
		// still go out.
		final HttpEntity<?> req = body == null && headers == null ? null : new HttpEntity<Object>(body, headers);
		final ResponseEntity<S> response = exchange(url, method, req, returnClass, uriVariables);
		return response.getBody();
	}

	/**
	 * Executes a generic rest request. The "response" entity of the request is
	 * simply returned as the return type.
	 *
	 * @param url
	 *            REST endpoint
	 * @param method
	 *            {@link HttpMethod}.
	 * @param body
	 *            Request body. Can be null.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <T> T
	 */
	public T executeUrl(String url, HttpMethod method, Object body, Object... uriVariables) {
		return executeUrl(url, method, body, clazz, uriVariables);
	}

	/**
	 * Executes a generic rest request. The type of the added to this response
	 * entity is this class type.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param method
	 *            {@link HttpMethod}.
	 * @param body
	 *            Request body. Can be null.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return ResponseEntity<T>
	 */
	public ResponseEntity<T> executeUrlAndReturnResponseEntity(RestResourcePathBuilder path, HttpMethod method,
			Object body, Object... uriVariables) {
		final HttpEntity<?> req = body == null ? null : new HttpEntity<Object>(body);
		return exchange(getUrl(path), method, req, clazz, uriVariables);
	}

	/**
	 * Returns the {@link ResponseEntity} for this class type
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return ResponseEntity<T>
	 */
	public ResponseEntity<T> getResponseEntity(RestResourcePathBuilder path, Object... uriVariables) {
		// A 404 is returned as a NOT_FOUND response with no body instead of being thrown. Other
		// errors are still thrown.
		try {
			return exchange(getUrl(path, singleFullPath), HttpMethod.GET, null, clazz, uriVariables);
		} catch (Rest404Exception e) {
			ResponseEntity<T> responseEntity = (ResponseEntity<T>) new ResponseEntity<>(HttpStatus.NOT_FOUND);
			return responseEntity;
		}
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return String
	 */
	public String getAndReturnJson(RestResourcePathBuilder path, Object... uriVariables) {
		return getForObject(getUrl(path), String.class, uriVariables);
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param returnClass
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return List<className>
	 */
	public <S> List<S> getList(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
		String json = getAndReturnJson(path, uriVariables);
		List<S> list = JsonPage.readList(json, returnClass);
		return list;
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return List<className>
	 */
	public List<T> getList(RestResourcePathBuilder path, Object... uriVariables) {
		return getList(path, clazz, uriVariables);
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param returnClass
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return ListHolder<className>
	 */
	public <S> ListHolder<S> getListHolder(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
		String json = getAndReturnJson(path, uriVariables);
		ListHolder<S> listHolder = JsonPage.readListHolder(json, returnClass);
		return listHolder;
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return ListHolder<className>
	 */
	public ListHolder<T> getListHolder(RestResourcePathBuilder path, Object... uriVariables) {
		return getListHolder(path, clazz, uriVariables);
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param returnClass
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return Optional<className>
	 */
	public <S> Optional<S> getOptional(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
		// Only a 404 becomes absent. Other REST errors still propagate. A null body also
		// becomes absent.
		try {
			S data = getSingle(path, returnClass, uriVariables);
			return Optional.fromNullable(data);
		} catch (Rest404Exception e) {
			return Optional.absent();
		}
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return Optional<className>
	 */
	public Optional<T> getOptional(RestResourcePathBuilder path, Object... uriVariables) {
		return getOptional(path, clazz, uriVariables);
	}

	public <S> Optional<S> getParameterizedOptional(RestResourcePathBuilder path,
			ParameterizedTypeReference<S> responseType, Object... uriVariables) {
		try {
			S data = getParameterizedSingle(path, responseType, uriVariables);
			return Optional.fromNullable(data);
		} catch (Rest404Exception e) {
			return Optional.absent();
		}
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param returnClass
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> Page<S>
	 */
	public <S> Page<S> getPage(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
		String json = getAndReturnJson(path, uriVariables);
		Page<S> page = JsonPage.readPage(json, returnClass);
		return page;
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return Page<T>
	 */
	public Page<T> getPage(RestResourcePathBuilder path, Object... uriVariables) {
		return getPage(path, clazz, uriVariables);
	}

	/**
	 *
	 * @param <S>
	 *            Type of the object
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param parameterizedObject
	 *            Parameterized object.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> Page<S>
	 */
	public <S> Page<S> getParameterizedPage(RestResourcePathBuilder path, S parameterizedObject,
			Object... uriVariables) {
		String json = getAndReturnJson(path, uriVariables);
		// Because S is erased, this type reference carries no real element type, so the
		// element class is taken from parameterizedObject when one is given.
		TypeReference<Page<S>> typeReference = new TypeReference<Page<S>>() {
		};
		@SuppressWarnings("unchecked")
		Page<S> page = parameterizedObject == null ? JsonPage.readObject(json, typeReference)
				: JsonPage.readPage(json, (Class<S>) parameterizedObject.getClass());
		return page;
	}

	public String getRestEndPoint() {
		return restEndPoint;
	}

	/**
	 *
	 * @param <S>
	 *            Return class type
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param returnClass
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return S
	 */
	public <S> S getSingle(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
		return getForObject(getUrl(path, singleFullPath), returnClass, uriVariables);
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param responseType
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> S
	 */
	@SuppressWarnings("unchecked")
	public <S> S getParameterizedSingle(RestResourcePathBuilder path, ParameterizedTypeReference<S> responseType,
			Object... uriVariables) {
		ResponseEntity<S> responseEntity = exchange(getUrl(path, singleFullPath), HttpMethod.GET, null, responseType,
				uriVariables);
		S body = responseEntity.getBody();
		return body;
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <T> T
	 */
	public T getSingle(RestResourcePathBuilder path, Object... uriVariables) {
		return getSingle(path, clazz, uriVariables);
	}

	public String getSingleFullPath() {
		return singleFullPath;
	}

	/**
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @return String
	 */
	public String getUrl(RestResourcePathBuilder path) {
		return getUrl(path, null);
	}

	/**
	 * Without a builder, a blank default falls back to the collection endpoint. With a builder,
	 * both paths are handed to it to choose from.
	 */
	private String getUrl(RestResourcePathBuilder path, String defaultFullPath) {
		logger.debug("path info : {}", path);
		String url;
		if (path == null) {
			url = StringUtils.isBlank(defaultFullPath) ? restEndPoint : defaultFullPath;
		} else {
			url = path.build(defaultFullPath, restEndPoint);
		}
		logger.debug("url : {}", url);
		return url;
	}

	/**
	 * Posts to the REST endpoint.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            POST data
	 * @param returnClass
	 *            Return class type
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> S The returned type is the given return class type.
	 */
	public <S> S post(RestResourcePathBuilder path, Object body, Class<S> returnClass, Object... uriVariables) {
		return executeUrl(getUrl(path), HttpMethod.POST, body, returnClass, uriVariables);
	}

	/**
	 * Posts to the REST endpoint.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            POST data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return T The returned type is the expected type of class <T> registered
	 *         in the constructor.
	 */
	public T post(RestResourcePathBuilder path, Object body, Object... uriVariables) {
		return post(path, body, clazz, uriVariables);
	}

	/**
	 * Posts to the REST endpoint and returns the JSON response string.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            POST data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return String
	 */
	public String postAndReturnJson(RestResourcePathBuilder path, Object body, Object... uriVariables) {
		try {
			// This method calls the template directly instead of going through exchange, so it
			// repeats that method's handling: a 404 is rethrown without a log line, and other REST
			// errors are logged before being rethrown.
			return restTemplate.postForObject(getUrl(path), body, String.class, uriVariables);
		} catch (Rest404Exception e) {
			throw e;
		} catch (RestException e) {
			log(getUrl(path), HttpMethod.POST, e);
			throw e;
		}
	}

	/**
	 * Posts to the REST endpoint.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            POST data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return <S> List<S> The returned type is the expected type of class <S>.
	 */
	public <S> List<S> postList(RestResourcePathBuilder path, Class<S> returnClass, Object body,
			Object... uriVariables) {
		String json = postAndReturnJson(path, body, uriVariables);
		List<S> list = JsonPage.readList(json, returnClass);
		return list;
	}

	/**
	 * Posts to the REST endpoint.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            POST data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return List<T> The returned type is the expected type of class <T>.
	 */
	public List<T> postList(RestResourcePathBuilder path, Object body, Object... uriVariables) {
		return postList(path, clazz, body, uriVariables);
	}

	/**
	 * Puts to the REST endpoint.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            PUT data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 */
	public void put(RestResourcePathBuilder path, Object body, Object... uriVariables) {
		try {
			restTemplate.put(getUrl(path), body, uriVariables);
		} catch (Rest404Exception e) {
			throw e;
		} catch (RestException e) {
			log(getUrl(path), HttpMethod.PUT, e);
			throw e;
		}
	}

	/**
	 * Puts the single item to the REST endpoint and returns its JSON response
	 * string.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            PUT data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return String
	 */
	public String putAndReturnJson(RestResourcePathBuilder path, Object body, Object... uriVariables) {
		return executeUrl(getUrl(path, singleFullPath), HttpMethod.PUT, body, String.class, uriVariables);
	}

	/**
	 * Update the single item.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            PUT data
	 * @param returnClass
	 *            Return class name
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return S
	 */
	public <S> S putSingle(RestResourcePathBuilder path, Object body, Class<S> returnClass, Object... uriVariables) {
		return executeUrl(getUrl(path, singleFullPath), HttpMethod.PUT, body, returnClass, uriVariables);
	}

	/**
	 * Update the single item.
	 *
	 * @param path
	 *            Optional path builder to add query parameters.
	 * @param body
	 *            PUT data
	 * @param uriVariables
	 *            Optional URI parameters identified by '{key}' in the path
	 *            string.
	 * @return T
	 */
	public T putSingle(RestResourcePathBuilder path, Object body, Object... uriVariables) {
		return putSingle(path, body, clazz, uriVariables);
	}

	/**
	 * Assumes the exception carries a non-null HttpStatus, because name() is called on it.
	 */
	private void log(String url, HttpMethod method, RestException e) {
		logger.warn("{} request for \"{}\" resulted in {} ({})", method.name(), url, e.getHttpStatus(),
				e.getHttpStatus().name());
	}

	private <S> S getForObject(String url, Class<S> returnClass, Object... uriVariables) {
		// A 404 is rethrown before the general RestException catch so that expected misses, such
		// as those turned into Optional.absent(), are not logged as warnings.
		try {
			return restTemplate.getForObject(url, returnClass, uriVariables);
		} catch (Rest404Exception e) {
			throw e;
		} catch (RestException e) {
			log(url, HttpMethod.GET, e);
			throw e;
		}
	}

	private <S> ResponseEntity<S> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
			ParameterizedTypeReference<S> responseType, Object... uriVariables) {
		try {
			return restTemplate.exchange(url, method, requestEntity, responseType, uriVariables);
		} catch (Rest404Exception e) {
			throw e;
		} catch (RestException e) {
			log(url, method, e);
			throw e;
		}
	}

	private <S> ResponseEntity<S> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
			Class<S> responseType, Object... uriVariables) {
		try {
			return restTemplate.exchange(url, method, requestEntity, responseType, uriVariables);
		} catch (Rest404Exception e) {
			throw e;
		} catch (RestException e) {
			log(url, method, e);
			throw e;
		}
	}

	/**
	 * Same 404 handling as the other calls: not-found is rethrown silently, and other failures are
	 * logged as warnings.
	 */
	private void delete(String url, Object... uriVariables) {
		try {
			restTemplate.delete(url, uriVariables);
		} catch (Rest404Exception e) {
			throw e;
		} catch (RestException e) {
			log(url, HttpMethod.DELETE, e);
			throw e;
		}
	}
}
