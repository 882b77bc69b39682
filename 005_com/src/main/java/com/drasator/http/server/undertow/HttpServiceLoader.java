package com.drasator.http.server.undertow;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Gives the {@link HttpService services} that an HTTP server runs.
 */
public interface HttpServiceLoader {

    /**
     * The services to run in a server with the given context.
     */
    @Nonnull
    Iterable<HttpService> services(@Nonnull ServerContext theContext);

    /**
     * What a server hands to the services it runs: its options, a hook that shuts it down, and values appended by
     * the loader (such as the kernel), looked up by key.
     */
    final class ServerContext {

        private final Options mOptions;

        private final Runnable mShutdownHook;

        private final Map<Option<?>, Object> mValues;

        private ServerContext(final Options theOptions, final Runnable theShutdownHook, final Map<Option<?>, Object> theValues) {
            mOptions = theOptions;
            mShutdownHook = theShutdownHook;
            mValues = theValues;
        }

        /**
         * A context with no options, whose shutdown hook does nothing.
         */
        @Nonnull
        public static ServerContext create() {
            return create(Options.create(), () -> {});
        }

        @Nonnull
        public static ServerContext create(@Nonnull final Options theOptions, @Nonnull final Runnable theShutdownHook) {
            return new ServerContext(theOptions, theShutdownHook, ImmutableMap.of());
        }

        /**
         * The options of the server.
         */
        @Nonnull
        public Options options() {
            return mOptions;
        }

        /**
         * Shuts the server down gracefully, once the requests in flight are answered.
         */
        @Nonnull
        public Runnable shutdownHook() {
            return mShutdownHook;
        }

        /**
         * A copy of this context that also holds {@code theValue} under {@code theKey} (a null value, as a loader built
         * without an injector appends, is held as no value).
         */
        @Nonnull
        public <T> ServerContext append(@Nonnull final Option<T> theKey, final T theValue) {
            final Map<Option<?>, Object> aValues = new LinkedHashMap<>(mValues);
            aValues.put(theKey, theValue);
            return new ServerContext(mOptions, mShutdownHook, Collections.unmodifiableMap(aValues));
        }

        /**
         * The value appended under the key, else the server option of that key, if set.
         */
        @Nonnull
        @SuppressWarnings("unchecked")
        public <T> Optional<T> get(@Nonnull final Option<T> theKey) {
            if (mValues.containsKey(theKey)) {
                return Optional.ofNullable((T) mValues.get(theKey));
            }
            return mOptions.contains(theKey) ? Optional.ofNullable(mOptions.get(theKey)) : Optional.empty();
        }
    }
}
