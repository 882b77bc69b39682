/*
 * Base for HTTP services that open database connections through a kernel obtained from a Guice
 * provider. Each openConnection variant builds a ConnectionOptions from the exchange's request
 * parameters: the required db, a reasoning schema, and optional txid and refresh_ga. It then sets
 * the permission flag, may adjust the schema, and calls connect(). connect() resolves the kernel
 * and asks it for a connection to that database with the collected options.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.GraphAliasesOptions;
import com.google.common.base.Preconditions;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;

import java.util.UUID;

/**
 * <p>Placeholder class for any code which needs to get at the Kernel or other Guice services</p>
 */
public abstract class KernelHttpService extends BaseHttpService implements HTTPProtocol {
    /**
     * Keys under which the server context supplies the kernel provider and injector; the context
     * constructor requires the kernel key.
     */
    public static final Option<Provider<Kernel>> KEY_KERNEL = Option.create("server.context.kernel");
    public static final Option<Injector> KEY_INJECTOR = Option.create("server.context.injector");

    protected final Provider<Kernel> mKernel;

    public KernelHttpService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);

        // A context without a kernel provider fails here at construction instead of at the first
        // connection.
        mKernel = theContext.get(KEY_KERNEL).orElseThrow(() -> new IllegalArgumentException("Kernel is required"));
    }

    /**
     * No null check: a null provider only fails later, when kernel() or connect() calls get().
     */
    public KernelHttpService(Provider<Kernel> theKernel) {
        mKernel = theKernel;
    }

    @Override
    public String toString() {
        return name();
    }

    protected Kernel kernel() {
        // Resolves the provider on every call; whether the same Kernel comes back depends on how
        // the provider is bound.
        return mKernel.get();
    }

    protected DatabaseConnection openConnection(final HttpServerExchange theExchange) {
        // Read-or-write permission, the schema from the request only, and no default reasoning
        // schema.
        return readWriteConnection(theExchange).connect();
    }

    /**
     * Replaces the schema taken from the request parameters with the query request's schema; a
     * null schema removes the option. {@code theUpdate} asked for transaction monitoring of updates, an option the
     * built connection context does not have; an update needs read or write permission, a query read permission.
     */
    protected DatabaseConnection openConnection(final HttpServerExchange theExchange, ProtocolUtils.QueryRequest theQueryRequest, boolean theUpdate) {
        return (theUpdate ? readWriteConnection(theExchange) : readConnection(theExchange))
                .set(ConnectionContext.REASONING_SCHEMA, theQueryRequest.getSchema())
                .connect();
    }

    /**
     * Opens a connection that needs read permission ({@code theMustHaveRead}) or either read or write permission.
     */
    protected DatabaseConnection openConnection(final HttpServerExchange theExchange, final boolean theMustHaveRead) {
        return openConnection(theExchange, theMustHaveRead, false);
    }

    /**
     * As {@link #openConnection(HttpServerExchange, boolean)}; with {@code theReasoning} the connection reasons with
     * the default schema unless the request names one.
     */
    protected DatabaseConnection openConnection(final HttpServerExchange theExchange, final boolean theMustHaveRead, final boolean theReasoning) {
        // A false theMustHaveRead does not mean no permission check; it selects the read-or-write
        // check.
        final ConnectionOptions aOptions = theMustHaveRead ? readConnection(theExchange) : readWriteConnection(theExchange);
        // Example: with theReasoning true and no schema left after the constructor (a null schema
        // removes the option), Schemas.DEFAULT is used; a schema taken from the request is kept.
        if (theReasoning && !aOptions.contains(ConnectionContext.REASONING_SCHEMA)) {
            aOptions.set(ConnectionContext.REASONING_SCHEMA, Schemas.DEFAULT);
        }
        return aOptions.connect();
    }

    /**
     * Non-static inner class so connect() can reach the enclosing mKernel; a mutable builder made
     * fresh for each call.
     */
    protected class ConnectionOptions {
        private final Options mOptions = Options.create();
        private final String mDb;

        private ConnectionOptions(final HttpServerExchange theExchange) {
            mDb = HttpServerExchanges.Requests.requiredParameter(theExchange, "db");
            set(ConnectionContext.REASONING_SCHEMA, ProtocolUtils.schema(theExchange));

            // A malformed txid makes UUID.fromString throw IllegalArgumentException, so
            // construction fails before any connection is opened.
            HttpServerExchanges.Requests.optionalParameter(theExchange, "txid")
                    .map(UUID::fromString)
                    .ifPresent(theTxId -> mOptions.set(ConnectionContext.TX, theTxId));

            // Boolean.valueOf gives true only for "true" in any case; any other present value sets
            // the option to false.
            HttpServerExchanges.Requests.optionalParameter(theExchange, "refresh_ga")
                    .map(Boolean::valueOf)
                    .ifPresent(v -> mOptions.set(GraphAliasesOptions.REFRESH_GRAPH_ALIASES, v));
        }

        public boolean contains(final Option<?> theOption) {
            return mOptions.contains(theOption);
        }

        public <T> T remove(final Option<T> theOption) {
            return mOptions.remove(theOption);
        }

        public <T> ConnectionOptions set(final Option<T> theOption, final T theValue) {
            // Treating null as removal lets callers pass optional values straight through, as the
            // query-request overload does with its schema.
            if (theValue == null) {
                mOptions.remove(theOption);
            }
            else {
                mOptions.set(theOption, theValue);
            }
            return this;
        }

        public ConnectionOptions setAll(final Options theOptions) {
            mOptions.setAll(theOptions);
            return this;
        }

        public ConnectionOptions mustHaveRead() {
            // true asks the connection context to require read permission.
            return set(ConnectionContext.MUST_HAVE_READ_PERMISSION, true);
        }

        public ConnectionOptions mustHaveReadOrWrite() {
            // false asks for read or write permission instead.
            return set(ConnectionContext.MUST_HAVE_READ_PERMISSION, false);
        }

        public DatabaseConnection connect() {
            Preconditions.checkNotNull(mDb, "db cannot be null");
            return mKernel.get().getConnection(mDb, mOptions);
        }
    }

    protected ConnectionOptions readConnection(HttpServerExchange theExchange) {
        // The permission flag is set after the constructor has read the request parameters, so no
        // request parameter can override it.
        return new ConnectionOptions(theExchange).mustHaveRead();
    }

    protected ConnectionOptions readWriteConnection(HttpServerExchange theExchange) {
        return new ConnectionOptions(theExchange).mustHaveReadOrWrite();
    }
}
