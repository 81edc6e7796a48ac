/*
 * Wraps RestTemplate so each response is written to the debug log before the caller's extractor
 * reads it. The constructor installs a buffering request factory. doExecute swaps in a callback
 * that logs the response and then delegates to the caller's extractor, and any error from either
 * step is rethrown unchanged.
 */
package com.talrabex.uploader.client.http;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class DebuggableRestTemplate extends RestTemplate {

    public DebuggableRestTemplate() {
        // Buffering lets logResponse consume the body stream while leaving it readable for the
        // extractor afterwards.
        setRequestFactory(new BufferingClientHttpRequestFactory(new SimpleClientHttpRequestFactory()));
    }

    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback,
                              ResponseExtractor<T> responseExtractor) throws RestClientException {
        return super.doExecute(url, method, requestCallback, response -> {
            try {
                logResponse(response);
                // Calls made without an extractor still get the response logged, and they yield
                // null.
                return responseExtractor == null ? null : responseExtractor.extractData(response);
            } catch (Throwable e) {
                // Rethrows the original exception, checked or not, without wrapping it.
                sneakyThrow(e);
            }
            return null;
        });
    }

    private void logResponse(ClientHttpResponse response) throws IOException {
        // The body is read into a string even when debug logging is off.
        String responseBody = IOUtils.toString(response.getBody(), StandardCharsets.UTF_8);
        logger.debug("Response Body: " + responseBody);
        logger.debug("Response Status Code: " + response.getStatusCode());
        logger.debug("Response Headers: " + response.getHeaders());
    }

    /**
     * "Sneaky" throw exception
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so a checked Throwable escapes without being declared or
        // wrapped.
        throw (T)thrown;
    }
}
