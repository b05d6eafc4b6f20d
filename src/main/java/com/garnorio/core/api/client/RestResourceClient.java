/*
 * Sends HTTP requests for one remote resource collection through a Spring RestOperations and turns
 * the replies into typed objects, lists, pages or raw JSON. Each public method first resolves a
 * URL with getUrl, using either the collection endpoint or singleFullPath as the default target,
 * or a RestResourcePathBuilder that adds a relative path and query parameters. It then sends the
 * request through restTemplate directly or through the private getForObject, exchange or delete
 * helpers. Each of these catch blocks rethrows a Rest404Exception as is and logs any other
 * RestException as a warning before rethrowing it. List, page and ListHolder reads fetch the body
 * as a JSON string and parse it with JsonPage or ListHolderUtil. Overloads without a return class
 * fall back to clazz, and all fields are fixed at construction.
 */
package com.garnorio.core.api.client;

import com.garnorio.core.json.JsonPage;
import com.garnorio.core.json.ListHolder;
import com.garnorio.core.json.ListHolderUtil;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.ResourcePage;
import com.garnorio.core.rest.exception.Rest404Exception;
import com.garnorio.core.rest.exception.RestException;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

/**
 * Services that store resources typically have the following CRUD methods. All methods allow subclasses to override
 * behavior, but the default behavior such as logging is usually fine to use.
 * <ul>
 * <li><b>Create</b> - post, postAndReturnJson
 * <li><b>Read</b> - getSingle, getPage, getList
 * <li><b>Update</b> - <u>put</u>ting or <u>post</u>ing an entire resource, or <u>put</u>Single
 * <li><b>Delete</b> - delete
 * </ul>
 * You're free to use any methods that are useful, ignore the methods that aren't useful, and add more methods as
 * needed.
 */
public class RestResourceClient<T> {
    /**
     * Uses getClass() rather than a fixed class, so a subclass logs under its own class name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String restEndPoint;

    private final RestOperations restTemplate;

    /**
     * The URL template for single-resource calls: getSingle, deleteSingle, putSingle and
     * getResponseEntity use it as their default when no relative path is given.
     */
    private final String singleFullPath;

    /**
     * The default response type for every overload that takes no return class.
     */
    private final Class<T> clazz;

    public RestResourceClient(String scheme, String host, int port, String servicePath, String singleRelativePath,
            RestOperations restTemplate, Class<T> clazz) {
        // Assembles the endpoint from scheme, host, port and service path, then hands the
        // resulting string to the String constructor.
        this(UriComponentsBuilder.newInstance().scheme(scheme).host(host).port(port).path(servicePath).build()
                .toUriString(), singleRelativePath, restTemplate, clazz);
    }

    public RestResourceClient(String restEndPoint, String singleRelativePath, RestOperations restTemplate, Class<T> clazz) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.clazz = clazz;

        // A blank relative path makes single calls target the endpoint itself. A slash is added
        // only when one is missing, so endpoint "B" with "{id}" or "/{id}" both give "B/{id}".
        if (StringUtils.isBlank(singleRelativePath)) {
            this.singleFullPath = restEndPoint;
        } else {
            this.singleFullPath = restEndPoint
                    + (singleRelativePath.startsWith("/") ? "" : "/")
                    + singleRelativePath;
        }
        this.logger.info("RestResourceClient created. SingleRelativePath = {}, URI = {} ", singleRelativePath,
                restEndPoint);
    }

    public RestResourceClient(URI uri, String singleRelativePath, RestOperations restTemplate, Class<T> clazz) {
        this(uri.toString(), singleRelativePath, restTemplate, clazz);
    }

    /**
     * Resolves against the endpoint when the builder has no relative path, while deleteSingle
     * below resolves against singleFullPath.
     */
    public void delete(RestResourcePathBuilder path, Object... uriVariables) {
        delete(getUrl(path), uriVariables);
    }

    public void deleteSingle(RestResourcePathBuilder path, Object... uriVariables) {
        delete(getUrl(path, singleFullPath), uriVariables);
    }

    /** This method allows subclasses to implement their own calls using the restTemplate and logging mechanism. */
    public <S> S execute(RestResourcePathBuilder path, HttpMethod method, Object body, Class<S> returnClass,
            Object... uriVariables) {
        return executeUrl(getUrl(path), method, body, returnClass, uriVariables);
    }

    /** This method allows subclasses to implement their own calls using the restTemplate and logging mechanism. */
    public T execute(RestResourcePathBuilder path, HttpMethod method, Object body, Object... uriVariables) {
        return execute(path, method, body, clazz, uriVariables);
    }

    /** This method allows subclasses to implement their own calls using the restTemplate and logging mechanism. */
    public <S> S executeUrl(String url, HttpMethod method, Object body, Class<S> returnClass, Object... uriVariables) {
        // Without a body the request entity stays null, so restTemplate sends no body and no extra
        // headers.
        HttpEntity<?> req = body == null ? null : new HttpEntity<Object>(body);
        ResponseEntity<S> response = exchange(url, method, req, returnClass, uriVariables);
        return response.getBody();
    }

    /** This method allows subclasses to implement their own calls using the restTemplate and logging mechanism. */
    public <S> S executeUrl(String url, HttpMethod method, Object body, HttpHeaders headers, Class<S> returnClass,
            Object... uriVariables) {
        // An entity is built when either the body or the headers are present, so a call with
        // headers but no body still sends its headers.
        HttpEntity<?> req = body == null && headers == null ? null : new HttpEntity<Object>(body, headers);
        ResponseEntity<S> response = exchange(url, method, req, returnClass, uriVariables);
        return response.getBody();
    }

    /** This method allows subclasses to implement their own calls using the restTemplate and logging mechanism. */
    public T executeUrl(String url, HttpMethod method, Object body, Object... uriVariables) {
        return executeUrl(url, method, body, clazz, uriVariables);
    }

    /** This method allows subclasses to implement their own calls using the restTemplate and logging mechanism. */
    public ResponseEntity<T> executeUrlAndReturnResponseEntity(RestResourcePathBuilder path, HttpMethod method,
            Object body, Object... uriVariables) {
        // The URL resolves against the endpoint, not singleFullPath. The whole ResponseEntity is
        // returned so the caller can read the status and headers as well as the body.
        HttpEntity<?> req = body == null ? null : new HttpEntity<>(body);
        return exchange(getUrl(path), method, req, clazz, uriVariables);
    }

    public ResponseEntity<T> getResponseEntity(RestResourcePathBuilder path, Object... uriVariables) {
        // A 404 becomes an empty NOT_FOUND response instead of an exception. Any other
        // RestException is logged in exchange and propagates.
        try {
            return exchange(getUrl(path, singleFullPath), HttpMethod.GET, null, clazz, uriVariables);
        } catch (Rest404Exception e) {
            ResponseEntity<T> responseEntity = new ResponseEntity<>(HttpStatus.NOT_FOUND);
            return responseEntity;
        }
    }

    /**
     * GETs the collection URL and keeps the body as an unparsed string, which the list, page and
     * ListHolder readers below parse themselves.
     */
    public String getAndReturnJson(RestResourcePathBuilder path, Object... uriVariables) {
        return getForObject(getUrl(path), String.class, uriVariables);
    }

    public <S> List<S> getList(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
        String json = getAndReturnJson(path, uriVariables);
        List<S> list = JsonPage.readList(json, returnClass);
        return list;
    }

    public List<T> getList(RestResourcePathBuilder path, Object... uriVariables) {
        return getList(path, clazz, uriVariables);
    }

    /**
     * Only a 404 maps to an empty list, and Collections.emptyList is immutable, so callers must
     * not add to it. Other errors still propagate.
     */
    public List<T> getRequiredList(RestResourcePathBuilder path, Object... uriVariables) {
        try {
            return getList(path, clazz, uriVariables);
        } catch (Rest404Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Convenience methods for retrieving a ListHolder.
     */
    public <S> ListHolder<S> getListHolder(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
        String json = getAndReturnJson(path, uriVariables);
        ListHolder<S> listHolder = ListHolderUtil.readListHolder(json, returnClass);
        return listHolder;
    }

    public ListHolder<T> getListHolder(RestResourcePathBuilder path, Object... uriVariables) {
        return getListHolder(path, clazz, uriVariables);
    }

    /**
     * Returns an empty Optional when the resource is not found (404).
     */
    public <S> Optional<S> getOptional(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
        // A null body from the single GET, for example an empty 200 response, also maps to
        // empty, as does a 404.
        try {
            S data = getSingle(path, returnClass, uriVariables);
            return Optional.ofNullable(data);
        } catch (Rest404Exception e) {
            return Optional.empty();
        }
    }

    public Optional<T> getOptional(RestResourcePathBuilder path, Object... uriVariables) {
        return getOptional(path, clazz, uriVariables);
    }

    public <S> Page<S> getPage(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
        String json = getAndReturnJson(path, uriVariables);
        Page<S> page = JsonPage.readPage(json, returnClass);
        return page;
    }

    public Page<T> getPage(RestResourcePathBuilder path, Object... uriVariables) {
        return getPage(path, clazz, uriVariables);
    }

    public <S> ResourcePage<S> getResourcePage(RestResourcePathBuilder path, Class<S> returnClass,
            Object... uriVariables) {
        String json = getAndReturnJson(path, uriVariables);
        ResourcePage<S> page = JsonPage.readResourcePage(json, returnClass);
        return page;
    }

    public ResourcePage<T> getResourcePage(RestResourcePathBuilder path, Object... uriVariables) {
        return getResourcePage(path, clazz, uriVariables);
    }

    public String getRestEndPoint() {
        return this.restEndPoint;
    }

    /**
     * With no relative path the request goes to singleFullPath, so uriVariables fill its
     * placeholders, for example "{id}".
     */
    public <S> S getSingle(RestResourcePathBuilder path, Class<S> returnClass, Object... uriVariables) {
        return getForObject(getUrl(path, singleFullPath), returnClass, uriVariables);
    }

    public T getSingle(RestResourcePathBuilder path, Object... uriVariables) {
        return getSingle(path, clazz, uriVariables);
    }

    public String getSingleFullPath() {
        return this.singleFullPath;
    }

    public String getUrl(RestResourcePathBuilder path) {
        return getUrl(path, null);
    }

    /**
     * With a null builder the result is defaultFullPath if it is not blank, otherwise
     * restEndPoint. A builder decides for itself and adds its query string. The public overload
     * passes null, so its default is always the collection endpoint.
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

    public <S> S post(RestResourcePathBuilder path, Object body, Class<S> returnClass, Object... uriVariables) {
        return executeUrl(getUrl(path), HttpMethod.POST, body, returnClass, uriVariables);
    }

    public T post(RestResourcePathBuilder path, Object body, HttpHeaders headers, Object... uriVariables) {
        return executeUrl(getUrl(path), HttpMethod.POST, body, headers, clazz, uriVariables);
    }

    public T post(RestResourcePathBuilder path, Object body, Object... uriVariables) {
        return post(path, body, clazz, uriVariables);
    }

    /**
     * Calls restTemplate directly instead of exchange, but keeps the same policy: a 404 passes
     * through unlogged, and other failures are logged and rethrown.
     */
    public String postAndReturnJson(RestResourcePathBuilder path, Object body, Object... uriVariables) {
        try {
            return restTemplate.postForObject(getUrl(path), body, String.class, uriVariables);
        } catch (Rest404Exception e) {
            throw e;
        } catch (RestException e) {
            // The URL is resolved again for the log message, so the builder's debug output appears
            // a second time.
            log(getUrl(path), HttpMethod.POST, e, uriVariables);
            throw e;
        }
    }

    public <S> List<S> postList(RestResourcePathBuilder path, Class<S> returnClass, Object body,
            Object... uriVariables) {
        String json = postAndReturnJson(path, body, uriVariables);
        List<S> list = JsonPage.readList(json, returnClass);
        return list;
    }

    public List<T> postList(RestResourcePathBuilder path, Object body, Object... uriVariables) {
        return postList(path, clazz, body, uriVariables);
    }

    /**
     * Targets the endpoint by default, unlike putSingle. RestOperations.put returns nothing, so no
     * response body is available here.
     */
    public void put(RestResourcePathBuilder path, Object body, Object... uriVariables) {
        try {
            restTemplate.put(getUrl(path), body, uriVariables);
        } catch (Rest404Exception e) {
            throw e;
        } catch (RestException e) {
            log(getUrl(path), HttpMethod.PUT, e, uriVariables);
            throw e;
        }
    }

    public String putAndReturnJson(RestResourcePathBuilder path, Object body, Object... uriVariables) {
        // PUTs to the single-resource path and returns the raw response body as a string.
        return executeUrl(getUrl(path, singleFullPath), HttpMethod.PUT, body, String.class, uriVariables);
    }

    public <S> S putSingle(RestResourcePathBuilder path, Object body, Class<S> returnClass, Object... uriVariables) {
        return executeUrl(getUrl(path, singleFullPath), HttpMethod.PUT, body, returnClass, uriVariables);
    }

    public T putSingle(RestResourcePathBuilder path, Object body, HttpHeaders headers, Object... uriVariables) {
        return executeUrl(getUrl(path, singleFullPath), HttpMethod.PUT, body, headers, clazz, uriVariables);
    }

    public T putSingle(RestResourcePathBuilder path, Object body, Object... uriVariables) {
        return putSingle(path, body, clazz, uriVariables);
    }

    /**
     * Expands the URL template with the request's uriVariables so the warning shows the concrete
     * URL, for example "B/{id}" with 7 logs "B/7", followed by the status name and the HttpStatus
     * itself.
     */
    private void log(String url, HttpMethod method, RestException e, Object... uriVariables) {
        logger.warn("{} request for \"{}\" resulted in {} ({})", method.name(),
                new UriTemplate(url).expand(uriVariables),
                e.getHttpStatus().name(), e.getHttpStatus());
    }

    /**
     * A 404 is rethrown without a warning, and any other RestException is logged and then
     * rethrown, so callers see the same exception in both cases.
     */
    private <S> S getForObject(String url, Class<S> returnClass, Object... uriVariables) {
        try {
            return restTemplate.getForObject(url, returnClass, uriVariables);
        } catch (Rest404Exception e) {
            throw e;
        } catch (RestException e) {
            log(url, HttpMethod.GET, e, uriVariables);
            throw e;
        }
    }

    private <S> ResponseEntity<S> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
            Class<S> responseType, Object... uriVariables) {
        try {
            // The shared sender behind every execute, executeUrl and getResponseEntity call. The
            // placeholders in the URL are filled from uriVariables by RestOperations.
            return restTemplate.exchange(url, method, requestEntity, responseType, uriVariables);
        } catch (Rest404Exception e) {
            throw e;
        } catch (RestException e) {
            log(url, method, e, uriVariables);
            throw e;
        }
    }

    private void delete(String url, Object... uriVariables) {
        try {
            restTemplate.delete(url, uriVariables);
        } catch (Rest404Exception e) {
            throw e;
        } catch (RestException e) {
            log(url, HttpMethod.DELETE, e, uriVariables);
            throw e;
        }
    }
}
