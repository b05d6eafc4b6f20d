/*
 * Wraps a RestOperations so that each call is forwarded unchanged to the delegate while a Yammer
 * timer measures it. Every public method hands an operation label and a lambda to time(). time()
 * takes the timer named after the wrapper's name plus "." plus the label from the shared registry,
 * runs the lambda and stops the timer. All overloads of one operation share a label, so they feed
 * one timer. Results and exceptions of the delegate reach the caller unchanged, and the wrapper
 * holds no state beyond its three final fields.
 */
package com.garnorio.core.metrics;

import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.TimerContext;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestOperations;

/**
 * RestOperations that times every call of the wrapped operations: one timer per operation, named
 * after the given name and the operation (for example "kb-match.postForObject").
 */
public class InstrumentedRestOperations implements RestOperations {
    /**
     * Timers are created in this registry on first use and found again by name on later calls, so
     * any other holder of the registry sees the same timers.
     */
    private final MetricsRegistry registry;

    /**
     * Prefix of every timer name. Two wrappers built with the same registry and the same name
     * record into the same timers, because the rest of the metric name comes only from this class.
     */
    private final String name;

    /**
     * Receives every call with its arguments as given; it does the HTTP work and decides what is
     * thrown.
     */
    private final RestOperations delegate;

    public InstrumentedRestOperations(final MetricsRegistry registry, final String name, final RestOperations delegate) {
        this.registry = registry;
        this.name = name;
        this.delegate = delegate;
    }

    /**
     * Failed calls are timed too.
     */
    private <T> T time(final String operation, final Supplier<T> call) {
        // The timer is looked up before the call, so the first call of an operation also registers
        // it. For name "kb-match" and operation "exchange", the timer is "kb-match.exchange",
        // keyed by this class. The started context spans exactly the delegate call.
        final TimerContext context = registry.newTimer(InstrumentedRestOperations.class, name + "." + operation).time();
        try {
            // A runtime exception from the delegate, such as a RestClientException, leaves here
            // unchanged after the finally block has run.
            return call.get();
        } finally {
            // Stopping the context writes the elapsed time into the timer; a context that is never
            // stopped records nothing.
            context.stop();
        }
    }

    /**
     * The varargs array is handed on as one array, so the delegate's varargs overload gets the
     * same values. All three getForObject overloads record into one "getForObject" timer.
     */
    @Override
    public <T> T getForObject(final String url, final Class<T> responseType, final Object... uriVariables) {
        return time("getForObject", () -> delegate.getForObject(url, responseType, uriVariables));
    }

    /**
     * Map form: the keys of uriVariables fill the named {key} parts of the URL template.
     */
    @Override
    public <T> T getForObject(final String url, final Class<T> responseType, final Map<String, ?> uriVariables) {
        return time("getForObject", () -> delegate.getForObject(url, responseType, uriVariables));
    }

    /**
     * URI form: the address takes no template variables and is used as given.
     */
    @Override
    public <T> T getForObject(final URI url, final Class<T> responseType) {
        return time("getForObject", () -> delegate.getForObject(url, responseType));
    }

    /**
     * getForEntity has its own timer, apart from getForObject, though both issue a GET.
     */
    @Override
    public <T> ResponseEntity<T> getForEntity(final String url, final Class<T> responseType, final Object... uriVariables) {
        return time("getForEntity", () -> delegate.getForEntity(url, responseType, uriVariables));
    }

    /**
     * Same timer as the other getForEntity overloads.
     */
    @Override
    public <T> ResponseEntity<T> getForEntity(final String url, final Class<T> responseType, final Map<String, ?> uriVariables) {
        return time("getForEntity", () -> delegate.getForEntity(url, responseType, uriVariables));
    }

    @Override
    public <T> ResponseEntity<T> getForEntity(final URI url, final Class<T> responseType) {
        return time("getForEntity", () -> delegate.getForEntity(url, responseType));
    }

    /**
     * HEAD requests are counted under "headForHeaders".
     */
    @Override
    public HttpHeaders headForHeaders(final String url, final Object... uriVariables) {
        return time("headForHeaders", () -> delegate.headForHeaders(url, uriVariables));
    }

    /**
     * Same timer as the varargs form.
     */
    @Override
    public HttpHeaders headForHeaders(final String url, final Map<String, ?> uriVariables) {
        return time("headForHeaders", () -> delegate.headForHeaders(url, uriVariables));
    }

    @Override
    public HttpHeaders headForHeaders(final URI url) {
        return time("headForHeaders", () -> delegate.headForHeaders(url));
    }

    /**
     * The Location URI that the delegate reads from the response is returned unchanged.
     */
    @Override
    public URI postForLocation(final String url, final Object request, final Object... uriVariables) {
        return time("postForLocation", () -> delegate.postForLocation(url, request, uriVariables));
    }

    /**
     * Same timer as the other postForLocation overloads.
     */
    @Override
    public URI postForLocation(final String url, final Object request, final Map<String, ?> uriVariables) {
        return time("postForLocation", () -> delegate.postForLocation(url, request, uriVariables));
    }

    @Override
    public URI postForLocation(final URI url, final Object request) {
        return time("postForLocation", () -> delegate.postForLocation(url, request));
    }

    /**
     * The request object is passed through untouched; turning it into a body is left to the
     * delegate.
     */
    @Override
    public <T> T postForObject(final String url, final Object request, final Class<T> responseType, final Object... uriVariables) {
        return time("postForObject", () -> delegate.postForObject(url, request, responseType, uriVariables));
    }

    /**
     * Same "postForObject" timer as the varargs form.
     */
    @Override
    public <T> T postForObject(final String url, final Object request, final Class<T> responseType, final Map<String, ?> uriVariables) {
        return time("postForObject", () -> delegate.postForObject(url, request, responseType, uriVariables));
    }

    @Override
    public <T> T postForObject(final URI url, final Object request, final Class<T> responseType) {
        return time("postForObject", () -> delegate.postForObject(url, request, responseType));
    }

    /**
     * postForEntity is counted separately from postForObject.
     */
    @Override
    public <T> ResponseEntity<T> postForEntity(final String url, final Object request, final Class<T> responseType, final Object... uriVariables) {
        return time("postForEntity", () -> delegate.postForEntity(url, request, responseType, uriVariables));
    }

    @Override
    public <T> ResponseEntity<T> postForEntity(final String url, final Object request, final Class<T> responseType, final Map<String, ?> uriVariables) {
        return time("postForEntity", () -> delegate.postForEntity(url, request, responseType, uriVariables));
    }

    @Override
    public <T> ResponseEntity<T> postForEntity(final URI url, final Object request, final Class<T> responseType) {
        return time("postForEntity", () -> delegate.postForEntity(url, request, responseType));
    }

    /**
     * put returns nothing, but a Supplier must return a value, so the lambda returns null and
     * time()'s result is dropped. This lets void calls share the same timing path.
     */
    @Override
    public void put(final String url, final Object request, final Object... uriVariables) {
        time("put", () -> {
            delegate.put(url, request, uriVariables);
            return null;
        });
    }

    /**
     * Same null-returning lambda and "put" timer as the varargs form.
     */
    @Override
    public void put(final String url, final Object request, final Map<String, ?> uriVariables) {
        time("put", () -> {
            delegate.put(url, request, uriVariables);
            return null;
        });
    }

    /**
     * URI form of put, timed under the same label.
     */
    @Override
    public void put(final URI url, final Object request) {
        time("put", () -> {
            delegate.put(url, request);
            return null;
        });
    }

    /**
     * PATCH calls are counted under "patchForObject", separately from POST and PUT.
     */
    @Override
    public <T> T patchForObject(final String url, final Object request, final Class<T> responseType, final Object... uriVariables) {
        return time("patchForObject", () -> delegate.patchForObject(url, request, responseType, uriVariables));
    }

    @Override
    public <T> T patchForObject(final String url, final Object request, final Class<T> responseType, final Map<String, ?> uriVariables) {
        return time("patchForObject", () -> delegate.patchForObject(url, request, responseType, uriVariables));
    }

    @Override
    public <T> T patchForObject(final URI url, final Object request, final Class<T> responseType) {
        return time("patchForObject", () -> delegate.patchForObject(url, request, responseType));
    }

    /**
     * Uses the same null-returning lambda as put, so deletes are timed under "delete".
     */
    @Override
    public void delete(final String url, final Object... uriVariables) {
        time("delete", () -> {
            delegate.delete(url, uriVariables);
            return null;
        });
    }

    /**
     * Same "delete" timer as the other overloads.
     */
    @Override
    public void delete(final String url, final Map<String, ?> uriVariables) {
        time("delete", () -> {
            delegate.delete(url, uriVariables);
            return null;
        });
    }

    /**
     * URI form of delete, same timer.
     */
    @Override
    public void delete(final URI url) {
        time("delete", () -> {
            delegate.delete(url);
            return null;
        });
    }

    /**
     * The delegate's set of allowed methods is returned as is.
     */
    @Override
    public Set<HttpMethod> optionsForAllow(final String url, final Object... uriVariables) {
        return time("optionsForAllow", () -> delegate.optionsForAllow(url, uriVariables));
    }

    /**
     * Same "optionsForAllow" timer as the other overloads.
     */
    @Override
    public Set<HttpMethod> optionsForAllow(final String url, final Map<String, ?> uriVariables) {
        return time("optionsForAllow", () -> delegate.optionsForAllow(url, uriVariables));
    }

    @Override
    public Set<HttpMethod> optionsForAllow(final URI url) {
        return time("optionsForAllow", () -> delegate.optionsForAllow(url));
    }

    /**
     * All eight exchange overloads record into one "exchange" timer, whether they take a Class, a
     * ParameterizedTypeReference or a RequestEntity, so its counts mix all of these forms.
     */
    @Override
    public <T> ResponseEntity<T> exchange(final String url, final HttpMethod method, final HttpEntity<?> requestEntity, final Class<T> responseType, final Object... uriVariables) {
        return time("exchange", () -> delegate.exchange(url, method, requestEntity, responseType, uriVariables));
    }

    /**
     * Map form of the Class-typed exchange.
     */
    @Override
    public <T> ResponseEntity<T> exchange(final String url, final HttpMethod method, final HttpEntity<?> requestEntity, final Class<T> responseType, final Map<String, ?> uriVariables) {
        return time("exchange", () -> delegate.exchange(url, method, requestEntity, responseType, uriVariables));
    }

    @Override
    public <T> ResponseEntity<T> exchange(final URI url, final HttpMethod method, final HttpEntity<?> requestEntity, final Class<T> responseType) {
        return time("exchange", () -> delegate.exchange(url, method, requestEntity, responseType));
    }

    /**
     * The type reference keeps generic element types, such as a list of some type, through to the
     * delegate's conversion.
     */
    @Override
    public <T> ResponseEntity<T> exchange(final String url, final HttpMethod method, final HttpEntity<?> requestEntity, final ParameterizedTypeReference<T> responseType, final Object... uriVariables) {
        return time("exchange", () -> delegate.exchange(url, method, requestEntity, responseType, uriVariables));
    }

    /**
     * Map form of the type-reference exchange.
     */
    @Override
    public <T> ResponseEntity<T> exchange(final String url, final HttpMethod method, final HttpEntity<?> requestEntity, final ParameterizedTypeReference<T> responseType, final Map<String, ?> uriVariables) {
        return time("exchange", () -> delegate.exchange(url, method, requestEntity, responseType, uriVariables));
    }

    @Override
    public <T> ResponseEntity<T> exchange(final URI url, final HttpMethod method, final HttpEntity<?> requestEntity, final ParameterizedTypeReference<T> responseType) {
        return time("exchange", () -> delegate.exchange(url, method, requestEntity, responseType));
    }

    /**
     * With a RequestEntity, the URL, method, headers and body all come from the entity itself.
     */
    @Override
    public <T> ResponseEntity<T> exchange(final RequestEntity<?> requestEntity, final Class<T> responseType) {
        return time("exchange", () -> delegate.exchange(requestEntity, responseType));
    }

    /**
     * RequestEntity form with a generic response type, also under "exchange".
     */
    @Override
    public <T> ResponseEntity<T> exchange(final RequestEntity<?> requestEntity, final ParameterizedTypeReference<T> responseType) {
        return time("exchange", () -> delegate.exchange(requestEntity, responseType));
    }

    /**
     * execute leaves writing the request and reading the response to the callbacks. The delegate
     * runs both inside the call, so the timer covers them as well.
     */
    @Override
    public <T> T execute(final String url, final HttpMethod method, final RequestCallback requestCallback, final ResponseExtractor<T> responseExtractor, final Object... uriVariables) {
        return time("execute", () -> delegate.execute(url, method, requestCallback, responseExtractor, uriVariables));
    }

    /**
     * Map form of execute, same timer.
     */
    @Override
    public <T> T execute(final String url, final HttpMethod method, final RequestCallback requestCallback, final ResponseExtractor<T> responseExtractor, final Map<String, ?> uriVariables) {
        return time("execute", () -> delegate.execute(url, method, requestCallback, responseExtractor, uriVariables));
    }

    /**
     * URI form of execute; the last of the "execute" overloads.
     */
    @Override
    public <T> T execute(final URI url, final HttpMethod method, final RequestCallback requestCallback, final ResponseExtractor<T> responseExtractor) {
        return time("execute", () -> delegate.execute(url, method, requestCallback, responseExtractor));
    }
}
