/*
 * Returns an anonymous String-to-URI converter bound to the given queue.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/** Makes the converters that read an image value (its URI) and record it in a RequestQueue. */
final class ConverterFactory {
    private ConverterFactory() {
    }

    static Converter<?, ?> create(final RequestQueue queue) {
        return new Converter<String, URI>() {
            @Override
            public Class<String> getSourceType() {
                return String.class;
            }

            @Override
            public Class<URI> getTargetType() {
                return URI.class;
            }

            @Override
            public String toSource(URI uri) {
                // Only formats the URI; nothing is queued.
                return uri.toString();
            }

            @Override
            public URI toTarget(String value) {
                try {
                    // Every successful parse adds the URI to the queue before returning it.
                    URI uri = new URI(value);
                    queue.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    // A malformed string becomes the unchecked BindingException, carrying the
                    // value and the cause, and nothing is queued.
                    throw new BindingException("not an image URI: " + value, e);
                }
            }
        };
    }
}
