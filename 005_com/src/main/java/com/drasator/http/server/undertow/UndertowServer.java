/*
 * Builds and runs an Undertow HTTP server whose request handling is a chain of wrapped handlers.
 * The constructor creates three scaling thread pools. start then collects routes from the loaded
 * services and wraps the routing handler in layers: static files, a test hook, a service-loaded
 * handler, security, monitoring, gzip, CORS, route lookup and graceful shutdown. It then opens the
 * listeners and starts Undertow. A service (through the server context) or a kernel Shutdown event
 * triggers a graceful drain that ends in stop; stop and a failed start share cleanup, which
 * unregisters metrics, runs the shutdown hook and disposes registered resources.
 */
package com.drasator.http.server.undertow;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Disposer;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.krb5.Krb5ServiceCredential;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Runnables;
import com.drasator.http.server.HttpServer;
import com.drasator.http.server.ServerBuilder;
import com.drasator.http.server.undertow.handlers.MonitoringHttpHandler;
import com.drasator.http.server.undertow.security.AuthenticationIPHandler;
import com.drasator.http.server.undertow.security.ShiroIdentityManager;
import com.drasator.http.server.undertow.util.DrasatorDropwizardExports;

import io.prometheus.client.CollectorRegistry;
import io.undertow.Undertow;
import io.undertow.security.api.AuthenticationMechanism;
import io.undertow.security.api.AuthenticationMode;
import io.undertow.security.api.GSSAPIServerSubjectFactory;
import io.undertow.security.api.SecurityContext;
import io.undertow.security.handlers.AuthenticationCallHandler;
import io.undertow.security.handlers.AuthenticationConstraintHandler;
import io.undertow.security.handlers.AuthenticationMechanismsHandler;
import io.undertow.security.handlers.SecurityInitialHandler;
import io.undertow.security.idm.Account;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;
import io.undertow.security.impl.BasicAuthenticationMechanism;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.GracefulShutdownHandler;
import io.undertow.server.handlers.encoding.ContentEncodingRepository;
import io.undertow.server.handlers.encoding.EncodingHandler;
import io.undertow.server.handlers.encoding.GzipEncodingProvider;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.server.handlers.resource.ResourceHandler;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.SslClientAuthMode;

import static com.selrobex.drasator.api.ConnectionConfiguration.CONNECTION_TYPE;
import static com.selrobex.drasator.security.ShiroUtils.require;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.drasator.common.undertow.HttpServerExchanges.Requests.header;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.addHeader;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.sendUnauthorized;
import static com.drasator.common.undertow.HttpServerExchanges.onExchangeComplete;
import static com.drasator.http.server.ServerOptions.CORS_ALLOWED_ORIGINS;
import static com.drasator.http.server.ServerOptions.CORS_ALLOW_CREDENTIALS;
import static com.drasator.http.server.ServerOptions.CORS_ENABLED;
import static com.drasator.http.server.ServerOptions.HTTP2;
import static com.drasator.http.server.ServerOptions.KEY_STORE;
import static com.drasator.http.server.ServerOptions.KEY_STORE_PASSWD;
import static com.drasator.http.server.ServerOptions.KEY_STORE_TYPE;
import static com.drasator.http.server.ServerOptions.KRB5_DEBUG_MODE;
import static com.drasator.http.server.ServerOptions.KRB5_KEYTAB;
import static com.drasator.http.server.ServerOptions.MAX_REQUEST_PARAMETERS;
import static com.drasator.http.server.ServerOptions.TRUST_STORE;
import static com.drasator.http.server.ServerOptions.TRUST_STORE_PASSWD;
import static com.drasator.http.server.ServerOptions.TRUST_STORE_TYPE;
import static com.drasator.http.server.ServerOptions.WEB_ROOT;
import static com.drasator.http.server.ServerOptions.host;
import static com.drasator.http.server.ServerOptions.port;
import static com.drasator.http.server.ServerOptions.securityDisabled;
import static com.drasator.http.server.ServerOptions.sslEnabled;
import static com.drasator.http.server.ServerOptions.sslPort;
import static com.drasator.http.server.ServerOptions.sslRequired;
import static io.undertow.UndertowOptions.ENABLE_HTTP2;
import static io.undertow.UndertowOptions.MAX_PARAMETERS;

/**
 * An HTTP server backed by Undertow.
 */
@SuppressWarnings({
        "unchecked",
        "ThrowFromFinallyBlock"
                  })
public final class UndertowServer implements HttpServer {
    /**
     * Option value that allows replacing the handler built to handle requests for this server.
     * <p>
     * <em>This is only used for testing.</em>
     */
    @VisibleForTesting
    public static final Option<Function<HttpHandler, HttpHandler>> HANDLER = Option.create("undertow.handler");

    /**
     * Key for the {@link Subject}
     */
    static final AttachmentKey<Subject> SUBJECT_KEY = AttachmentKey.create(Subject.class);

    /**
     * Key for the {@link Router.RoutingResult}
     */
    static final AttachmentKey<Router.RoutingResult> ROUTE_KEY = AttachmentKey.create(Router.RoutingResult.class);


    // License property checked in getAuthenticationMechanisms; Kerberos is added only when a
    // keytab is configured, the kernel has a license, and this property read from it is true.
    private static final InfoProperty<Boolean> KRB5_LICENSE_ALLOWED = DrasatorLicense.property("krb5.allowed", true);

    @Nonnull
    private static final Logger LOGGER = LoggerFactory.getLogger(UndertowServer.class);

    /**
     * Options for this server
     */
    @Nonnull
    private final Options mServerOptions;

    /**
     * Whether or not the server has started yet
     */
    private boolean mIsStarted = false;

    /**
     * The Undertow server
     */
    @Nonnull
    private Undertow mUndertow;

    /**
     * The shutdown handler
     */
    @Nonnull
    private GracefulShutdownHandler mShutdownHandler;

    // Flipped once by the compareAndSet in handleShutdown, so the drain and its stop listener are
    // installed at most once even if a service and a kernel event both ask to shut down.
    private final AtomicBoolean mShuttingDown = new AtomicBoolean(false);

    /**
     * Task to run after the server is shut down
     */
    @Nonnull
    private final Runnable mOnShutdown;

    /**
     * Task to run after the server is started
     */
    @Nonnull
    private final Runnable mOnStart;

    /**
     * Manages resources to be cleaned up when this is shutdown
     */
    @Nonnull
    private final Disposer mDisposable = new Disposer();

    /**
     * HttpServiceLoader to use to get the HttpService to configure and run
     */
    @Nonnull
    private final HttpServiceLoader mServiceLoader;

    /**
     * The kernel the HTTP server will use to communicate with the outside world
     */
    @Nonnull
    private final Kernel mKernel;

    /**
     * Thread pool management
     */
    private final ThreadPoolExecutor mAdminThreadPool;
    // A separate pool of two high-priority threads for admin status work; RequestClassHandler
    // receives all three pools in start.
    private final ThreadPoolExecutor mAdminStatusThreadPool;
    // Pool for ordinary user requests; its thread count ranges from min(processors,
    // USER_THREAD_POOL_SIZE) up to USER_THREAD_POOL_SIZE.
    private final ThreadPoolExecutor mUserThreadPool;
    // Prometheus bridge over the kernel's Dropwizard registry; while non-null, registerMetrics
    // returns at once and registers nothing.
    private DrasatorDropwizardExports mMetricsExporter;

    /** Something to represent a wildcard origin in a CORS list */
    private static final String WILDCARD = "*";

    // Package-private, so callers go through builder, which insists on a kernel. Only stores the
    // arguments and builds the pools; no listener is opened until start.
    UndertowServer(@Nonnull final HttpServiceLoader theServiceLoader,
                   @Nonnull final Kernel theKernel,
                   @Nonnull final Runnable theOnStart,
                   @Nonnull final Runnable theOnShutdown,
                   @Nonnull final Options theServerOptions) {
        mServiceLoader = theServiceLoader;
        mKernel = theKernel;

        // Processor count, used as the core size of the admin and user pools unless the configured
        // size is smaller.
        int aCorePoolSize = Runtime.getRuntime().availableProcessors();

        // The casts assume these options hold integers; they become the maximum thread counts of
        // the user and admin pools.
        int aNormalThreadCount = (int) theServerOptions.get(ServerOptions.USER_THREAD_POOL_SIZE);
        int aAdminThreadCount = (int) theServerOptions.get(ServerOptions.ADMIN_THREAD_POOL_SIZE);

        // Produces one thread factory per pool; each pool gets its own MutableInt, so numbering
        // starts at 1 for every prefix.
        BiFunction<String, MutableInt, ThreadFactory> threadFactoryFactory = (threadNamePrefix, threadNumGen) -> task -> {
            final Thread thread;
            // Synchronizing on the per-pool counter keeps thread numbers unique, giving names like
            // "drasator-user-1", "drasator-user-2".
            synchronized (threadNumGen) {
                threadNumGen.increment();
                thread = new Thread(task, threadNamePrefix + threadNumGen.intValue());
            }
            return thread;
        };
        // Same as threadFactoryFactory, but every thread it makes runs at Thread.MAX_PRIORITY;
        // only the admin status pool uses it.
        BiFunction<String, MutableInt, ThreadFactory> highPriorityThreadFactory = (threadNamePrefix, threadNumGen) -> task -> {
            final Thread t;
            synchronized (threadNumGen) {
                threadNumGen.increment();
                t = new Thread(task, threadNamePrefix + threadNumGen.intValue());
                t.setPriority(Thread.MAX_PRIORITY);
            }
            return t;
        };

        // Each pool gets its own ScalingQueue, which is linked back to its pool once the pool
        // exists.
        ScalingQueue aAdminStatusQueue = new ScalingQueue();
        ScalingQueue aAdminQueue = new ScalingQueue();
        ScalingQueue aUserQueue = new ScalingQueue();

        // The status pool is fixed at 2 high-priority threads. The admin and user pools grow from
        // one thread per core (at most their configured size) up to their configured size, and extra threads die after 2 idle
        // minutes. For example, with 8 cores and a user size of 32, the user pool runs 8 to 32
        // threads.
        mAdminStatusThreadPool = new ScalingThreadPoolExecutor(2, 2, 2, TimeUnit.MINUTES, aAdminStatusQueue, highPriorityThreadFactory.apply("drasator-admin-status-", new MutableInt()));
        mAdminThreadPool = new ScalingThreadPoolExecutor(Math.min(aCorePoolSize, aAdminThreadCount), aAdminThreadCount, 2, TimeUnit.MINUTES, aAdminQueue, threadFactoryFactory.apply("drasator-admin-", new MutableInt()));
        mUserThreadPool = new ScalingThreadPoolExecutor(Math.min(aCorePoolSize, aNormalThreadCount), aNormalThreadCount, 2, TimeUnit.MINUTES, aUserQueue, threadFactoryFactory.apply("drasator-user-", new MutableInt()));

        // In the case where there are more requests than current threads, and we cannot add more threads to the pool,
        // then put the new request into the queue
        mAdminStatusThreadPool.setRejectedExecutionHandler(new ForceQueuePolicy());
        mAdminThreadPool.setRejectedExecutionHandler(new ForceQueuePolicy());
        mUserThreadPool.setRejectedExecutionHandler(new ForceQueuePolicy());

        // An executor needs its queue when it is constructed, and each queue needs its executor,
        // so the link is completed in this second step.
        aAdminStatusQueue.setThreadPoolExecutor(mAdminStatusThreadPool);
        aAdminQueue.setThreadPoolExecutor(mAdminThreadPool);
        aUserQueue.setThreadPoolExecutor(mUserThreadPool);

        mServerOptions = theServerOptions;
        mOnStart = theOnStart;
        mOnShutdown = theOnShutdown;
    }

    // Exposes pool sizes to Dropwizard, then bridges the whole registry to Prometheus. The
    // containsKey check skips the gauges when they already exist, because MetricRegistry.register
    // throws IllegalArgumentException on a duplicate name. Only the admin and user pools get
    // gauges, named like user.threads.size, user.threads.active and user.threads.queued.
    private void registerMetrics(MetricRegistry registry) {
        if (mMetricsExporter != null) {
            return;
        }

        if (!registry.getMetrics().containsKey("admin.threads.size")) {
            for (Pair<String, ThreadPoolExecutor> p : Lists.newArrayList(
                    Pair.create("admin", mAdminThreadPool),
                    Pair.create("user", mUserThreadPool))) {
                registry.register(p.first + ".threads.size", (Gauge) p.second::getPoolSize);
                registry.register(p.first + ".threads.active", (Gauge) p.second::getActiveCount);
                registry.register(p.first + ".threads.queued", (Gauge) p.second.getQueue()::size);
            }
        }
        // The exporter is kept in the field so that unregisterMetrics removes this same instance
        // from the default Prometheus registry.
        CollectorRegistry.defaultRegistry.register(mMetricsExporter = new DrasatorDropwizardExports(registry));
    }

    // Does nothing if metrics were never registered, for example when the kernel offered no
    // registry.
    private void unregisterMetrics() {
        if (mMetricsExporter != null) {
            CollectorRegistry.defaultRegistry.unregister(mMetricsExporter);
        }
    }

    /**
     * Start the server
     */
    @Override
    public void start() {
        // A second call while running does nothing; mIsStarted becomes true only after Undertow
        // has started successfully.
        if (!mIsStarted) {
            final String aHost = host(mServerOptions);
            final int aPort = port(mServerOptions);
            final int aSslPort = sslPort(mServerOptions);

            LOGGER.info("Starting Drasator HTTP server on {}:{}", aHost, aPort);

            final List<Route> aRoutes = new LinkedList<>();

            // Services receive this context, which carries the options and handleShutdown, so a
            // service can start the graceful shutdown itself.
            final HttpServiceLoader.ServerContext aServerContext = HttpServiceLoader.ServerContext.create(mServerOptions, this::handleShutdown);

            // Need to handle the routes from the services
            for (HttpService aService : mServiceLoader.services(aServerContext)) {
                LOGGER.debug("Installing {} service", aService.name());

                // Every route of every service is rooted at HttpPath.ROOT and later handed to a
                // single Router; the services themselves are not kept.
                Iterables.addAll(aRoutes, aService.routes(HttpPath.ROOT));
            }

            // handle dispatching the individual routes
            HttpHandler aHandler = new RoutingHttpHandler();

            // RequestClassHandler receives the routing handler and the three pools in status,
            // admin, user order.
            HttpHandler aHandlerChain = new RequestClassHandler(aHandler,
                                                                mAdminStatusThreadPool,
                                                                mAdminThreadPool,
                                                                mUserThreadPool);

            // With a web root, GET, POST and HEAD first try a static file; all other methods skip
            // the file lookup and go straight to the base chain.
            if (mServerOptions.contains(WEB_ROOT)) {
                final List<HttpString> aResourceHandleMethods = Lists.newArrayList(Methods.GET, Methods.POST, Methods.HEAD);

                final HttpHandler aBaseHandler = aHandlerChain;
                // 100L is the transfer minimum size given to PathResourceManager. When no file
                // matches, ResourceHandler passes the exchange to its next handler, which restores
                // the Shiro subject before calling the base chain.
                final ResourceHandler aResourceHandler = new ResourceHandler(new PathResourceManager(mServerOptions.get(WEB_ROOT).normalize(),
                                                                                                     100L),
                                                                             new SubjectAssociativeHttpHandler(aBaseHandler)) {
                    @Override
                    public void handleRequest(final HttpServerExchange exchange) throws Exception {
                        // Captures the subject bound to the current thread before ResourceHandler
                        // may move the exchange elsewhere, so SubjectAssociativeHttpHandler can
                        // restore it on the fallback path.
                        exchange.putAttachment(SUBJECT_KEY, ThreadContext.getSubject());

                        if (aResourceHandleMethods.contains(exchange.getRequestMethod())) {
                            super.handleRequest(exchange);
                        }
                        else {
                            aBaseHandler.handleRequest(exchange);
                        }
                    }
                };

                // A request for a directory gets no listing.
                aResourceHandler.setDirectoryListingEnabled(false);

                aHandlerChain = aResourceHandler;
            }

            // handler registered by tests for verifying behavior of the server
            if (mServerOptions.contains(HANDLER)) {
                // The function receives the chain built so far, and its result replaces it, so a
                // test can wrap or swap the whole inner chain.
                aHandlerChain = mServerOptions.get(HANDLER).apply(aHandlerChain);
            }

            // Handler classes found through the service loader; at most one of them ends up
            // wrapping the chain.
            final Collection<Class<? extends HttpHandler>> aHandlers = ServiceLoaders.classesOf(HttpHandler.class);
            boolean aHandlerExists = false;

            // The first class that can be constructed wins: its (HttpHandler) constructor is
            // tried, then (HttpHandler, ServerContext). A class with neither is logged and the
            // next class gets a chance. Once one succeeds, every later class is logged as an error
            // and ignored.
            for (final Class<? extends HttpHandler> h : aHandlers) {
                if (!aHandlerExists) {
                    try {
                        LOGGER.info("Registering the {} HTTP Handler", h.getName());
                        aHandlerChain = h.getConstructor(HttpHandler.class).newInstance(aHandlerChain);
                        aHandlerExists = true;
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e1) {
                        try {
                            aHandlerChain = h.getConstructor(HttpHandler.class, HttpServiceLoader.ServerContext.class).newInstance(aHandlerChain, aServerContext);
                            aHandlerExists = true;
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
                            LOGGER.error("Unable to create an instance of HttpHandler {}, missing compatible constructor", h);
                        }
                    }
                }
                else {
                    LOGGER.error("Cannot register the {} handler because one is already registered", h.getName());
                }
            }

            // handle security handlers
            // TODO move security handlers into m.s.http.security.undertow? or just handlers
            aHandler = securityHandlers(aHandlerChain);

            // Monitoring is added only when the kernel provides a registry. It sits outside the
            // security layers, so it also sees requests that fail authentication.
            MetricRegistry aMetricRegistry = mKernel.metrics();
            if (aMetricRegistry != null) {
                registerMetrics(aMetricRegistry);
                // Registered with the disposer, so cleanup disposes it when the server stops or
                // fails to start.
                aHandler = mDisposable.register(new MonitoringHttpHandler(aPort, aHandler, aMetricRegistry));
            }

            // add encoding handler after the monitoring handler
            aHandler = new EncodingHandler(new ContentEncodingRepository()
                                                   .addEncodingHandler("gzip", new GzipEncodingProvider(), 50)).setNext(aHandler);

            // CORS wraps gzip and monitoring, so its commit listener is attached before either of
            // them runs.
            if (mServerOptions.is(CORS_ENABLED)) {
                aHandler = new CORSHandler(aHandler,
                                           mServerOptions.get(CORS_ALLOWED_ORIGINS),
                                           mServerOptions.get(CORS_ALLOW_CREDENTIALS));
            }

            final Undertow.Builder aBuilder = Undertow.builder();

            // Caps how many request parameters Undertow parses per request, using
            // MAX_REQUEST_PARAMETERS.
            aBuilder.setServerOption(MAX_PARAMETERS, mServerOptions.get(MAX_REQUEST_PARAMETERS));

            // HTTP2 also forces the HTTPS listener below, even when SSL is not otherwise enabled.
            if (mServerOptions.is(HTTP2)) {
                aBuilder.setServerOption(ENABLE_HTTP2, true);
            }

            try {
                // An HTTPS listener on the SSL port opens when HTTP2 or SSL is enabled; an
                // SSLException while building the context aborts start as an
                // IllegalStateException.
                if (mServerOptions.is(HTTP2) || sslEnabled(mServerOptions)) {
                    aBuilder.addHttpsListener(aSslPort, aHost, createSSLContext(mServerOptions));
                }
            }
            catch (SSLException e) {
                throw new IllegalStateException(e);
            }

            // When SSL is required, no plain listener is opened and clients must present a
            // certificate. Otherwise a plain listener on the normal port is added alongside any
            // HTTPS one.
            if (sslRequired(mServerOptions)) {
                aBuilder.setWorkerOption(org.xnio.Options.SSL_CLIENT_AUTH_MODE, SslClientAuthMode.REQUIRED);
            }
            else {
                aBuilder.addHttpListener(aPort, aHost);
            }

            // Route lookup sits outside the security layers because the authentication constraint
            // needs a ROUTE_KEY routing result attached before it runs.
            aHandler = new FindRouteHandler(new Router(aRoutes), aHandler);

            // Outermost, so it sees every request and can refuse new ones once handleShutdown has
            // called shutdown.
            mShutdownHandler = new GracefulShutdownHandler(aHandler);

            aHandler = mShutdownHandler;

            aBuilder.setHandler(aHandler);

            // Create extra worker threads
            // TODO configure via options
            int aWorkerThreads = 2 * Runtime.getRuntime().availableProcessors();
            // Twice the processor count, so an 8-core machine gets 16 Undertow worker threads.
            aBuilder.setWorkerThreads(aWorkerThreads);
            // The XNIO threads also run at maximum priority.
            aBuilder.setWorkerOption(org.xnio.Options.THREAD_PRIORITY, Thread.MAX_PRIORITY);

            // Finally, create the Undertow server
            mUndertow = aBuilder.build();

            try {
                // Any RuntimeException from here on, including one from the start hook, lands in
                // the catch below, which undoes the start and rethrows.
                mUndertow.start();

                mIsStarted = true;

                mOnStart.run();

                // Added only after a successful start. A kernel Shutdown event goes through
                // handleShutdown, so in-flight requests drain before stop runs.
                mKernel.registerListener(theEvent -> {
                    // when the kernel is shutting down we should shutdown
                    if (theEvent.getType() == KernelEventType.Shutdown) {
                        // only allow one shutdown
                        handleShutdown();
                    }
                });
            }
            catch (RuntimeException theE) {
                // Resets the flag, stops Undertow and runs cleanup, so the shutdown hook and
                // disposers run after a failed start too.
                mIsStarted = false;
                mUndertow.stop();
                cleanup();
                throw theE;
            }
        }
    }

    // Graceful shutdown shared by services and kernel events; the compareAndSet lets only the
    // first caller proceed. After shutdown the handler refuses new requests, and the listener
    // receives true once the in-flight requests finish; only then is stop called. Requires start
    // to have run, since mShutdownHandler is assigned there.
    private void handleShutdown() {
        if (mShuttingDown.compareAndSet(false, true)) {
            mShutdownHandler.shutdown();
            mShutdownHandler.addShutdownListener(isShutdown -> {
                if (isShutdown) {
                    stop();
                }
            });
        }
    }

    // Static and based only on the given options: the key store and the trust store are each given
    // as type, location and password.
    @Nonnull
    public static SSLContext createSSLContext(@Nonnull final Options theOptions) throws SSLException {
        return SSLContextFactory.createSSLContext(theOptions.get(KEY_STORE_TYPE),
                                                  theOptions.get(KEY_STORE),
                                                  theOptions.get(KEY_STORE_PASSWD),
                                                  theOptions.get(TRUST_STORE_TYPE),
                                                  theOptions.get(TRUST_STORE),
                                                  theOptions.get(TRUST_STORE_PASSWD));
    }

    // Wraps the chain in the security layers. Since the last wrapped runs first, a request passes
    // these in turn: SecurityInitialHandler, the mechanisms, the constraint, the IP check, the
    // authentication call, the header handler, impersonation, then the base chain. One identity
    // manager serves the initial handler and every mechanism.
    private HttpHandler securityHandlers(final HttpHandler theBaseHandler) {
        HttpHandler aHandler = theBaseHandler;

        Preconditions.checkArgument(theBaseHandler != null,
                                    "A SecurityManager must be provided when security is enabled for the server");

        // Read once here; it decides whether Basic authentication stays silent and whether the
        // root-only fallback mechanism is appended.
        boolean isSecurityDisabled = securityDisabled(mServerOptions);

        final ShiroIdentityManager aIdentityManager = new ShiroIdentityManager(mKernel, mServerOptions);

        // Innermost security layer, so impersonation runs only after authentication and after the
        // connection-type and admin headers have been applied.
        aHandler = new ImpersonationHandler(aHandler);

        aHandler = new DrasatorHeaderSubjectHandler(aHandler);

        // now handle the case where we need to do authentication
        aHandler = new AuthenticationCallHandler(aHandler);
        aHandler = new AuthenticationIPHandler(aHandler);
        // Authentication is skipped only when routing succeeded with code 200 and the matched
        // route is not secure. Any other routing code, such as 404, still requires login, as does
        // a secure route.
        aHandler = new AuthenticationConstraintHandler(aHandler) {
               @Override
               public boolean isAuthenticationRequired(final @Nonnull HttpServerExchange exchange) {
                   // A routing result must already be attached to the exchange when this runs.
                   final Router.RoutingResult aRoutingResult = exchange.getAttachment(ROUTE_KEY);

                   return !(aRoutingResult.code() == 200
                        && !aRoutingResult.route().secure());
               }
           };

        aHandler = new AuthenticationMechanismsHandler(aHandler, getAuthenticationMechanisms(aIdentityManager, isSecurityDisabled));
        // PRO_ACTIVE mode attempts authentication on every request before the inner handlers run,
        // rather than waiting until a constraint asks for it.
        aHandler = new SecurityInitialHandler(AuthenticationMode.PRO_ACTIVE, aIdentityManager, aHandler);

        return aHandler;
    }

    // Builds the list in the order Undertow tries it: Basic, bearer token, optional Kerberos, then
    // the root fallback only when security is disabled. With security disabled, Basic is created
    // silent, so a request without credentials falls through to the fallback instead of getting a
    // challenge.
    private ImmutableList<AuthenticationMechanism> getAuthenticationMechanisms(final IdentityManager theIdentityManager, boolean isSecurityDisabled) {
        ImmutableList.Builder<AuthenticationMechanism> aMechanisms = ImmutableList.builder();

        aMechanisms.add(new BasicAuthenticationMechanism("Drasator", "BASIC", isSecurityDisabled, theIdentityManager));
        aMechanisms.add(new HttpAuthorizationHeaderMechanism("bearer", "BEARERTOKEN", theIdentityManager));

        try {
            // Any exception from here to the end of Kerberos setup is logged and Kerberos is left
            // out; Basic and bearer stay in the list.
            String aKeyTabFileName = mServerOptions.get(KRB5_KEYTAB);

            if (aKeyTabFileName == null) {
                LOGGER.info("{} is not configured, skipping Kerberos configuration.", KRB5_KEYTAB.toString());
            }
            else {
                final DrasatorLicense aLicense = mKernel.getLicense();
                boolean krbAllowed = false;

                if (aLicense == null) {
                    LOGGER.warn("There is no license associated with the kernel.  Disabling krb5");
                }
                else {
                    krbAllowed = aLicense.getDataOrDefault(KRB5_LICENSE_ALLOWED);
                }

                // krbAllowed stays false when there is no license, so only a license whose lookup
                // yields true enables Kerberos.
                if (!krbAllowed) {
                    LOGGER.warn("Kerberos authentication has been requested but it is not allowed by this license.");
                }
                else {
                    LOGGER.info("Setting up the Kerberos authentication mechanism");

                    Boolean aKrb5Debug = mServerOptions.get(KRB5_DEBUG_MODE);

                    File aKeyTabFile = new File(aKeyTabFileName);
                    // Credential built from the keytab file; its subject and supported mechanism
                    // OIDs feed the GSSAPI mechanism below.
                    Krb5ServiceCredential aServerCred = new Krb5ServiceCredential("drasator", aKeyTabFile, aKrb5Debug);

                    // Returns the same credential subject whatever host name is asked for.
                    GSSAPIServerSubjectFactory aGssapiServerSubjectFactory = hostName -> {
                        LOGGER.debug("getSubjectForHost() {}", hostName);

                        return aServerCred.getSubject();
                    };

                    DrasatorGSSAPIAuthenticationMechanism aKrbMech = new DrasatorGSSAPIAuthenticationMechanism(aGssapiServerSubjectFactory, theIdentityManager, aServerCred.getSupportedOids());
                    aMechanisms.add(aKrbMech);
                }
            }
        }
        catch (Exception ex) {
            LOGGER.error("Failed to setup kerb", ex);
        }

        // Appended last, so it is reached only when no earlier mechanism has settled the request.
        if (isSecurityDisabled) {
            aMechanisms.add(new DisabledAuthenticationMechanism(theIdentityManager));
        }

        return aMechanisms.build();
    }

    /**
     * Stop the server
     */
    @Override
    public void stop() {
        // Acts only when started. The pools stop taking new tasks but still run the ones already
        // queued; then Undertow stops and cleanup runs. A second call finds mIsStarted false and
        // does nothing.
        if (mIsStarted) {
            LOGGER.info("Shutting down Drasator HTTP Server");
            mUserThreadPool.shutdown();
            mAdminThreadPool.shutdown();
            mAdminStatusThreadPool.shutdown();

            mIsStarted = false;
            mUndertow.stop();

            cleanup();
        }
    }

    // Shared by stop and a failed start. The finally releases the registered disposables even if
    // unregistering metrics or the shutdown hook throws.
    private void cleanup() {
        try {
            unregisterMetrics();
            mOnShutdown.run();
        }
        finally {
            mDisposable.dispose();
        }
    }

    // Returns a mutable builder that stores options, hooks and a kernel until build. build throws
    // IllegalStateException if no kernel was set. The start and shutdown hooks default to doing
    // nothing.
    public static UndertowServerBuilder builder(@Nonnull final HttpServiceLoader theHttpServiceLoader) {
        checkNotNull(theHttpServiceLoader, "ServiceLoader cannot be null");

        return new UndertowServerBuilder() {
            // Handed to the server as its options object when build runs.
            private final Options mOptions = Options.create();

            @Nonnull
            private Runnable mOnStart = Runnables.doNothing();

            @Nonnull
            private Runnable mOnShutdown = Runnables.doNothing();

            @Nonnull
            private Kernel mKernel;

            @Nonnull
            @Override
            public UndertowServerBuilder kernel(@Nonnull final Kernel theKernel) {
                mKernel = theKernel;
                return this;
            }

            @Nonnull
            @Override
            public <ValueType> UndertowServerBuilder set(@Nonnull final Option<ValueType> theOption,
                                                 @Nonnull final ValueType theValue) {
                mOptions.set(theOption, theValue);
                return this;
            }

            @Nonnull
            @Override
            public UndertowServerBuilder onShutdown(@Nonnull final Runnable theTask) {
                mOnShutdown = theTask;
                return this;
            }

            @Nonnull
            @Override
            public UndertowServerBuilder onStart(@Nonnull final Runnable theTask) {
                mOnStart = theTask;
                return this;
            }

            @Nonnull
            @Override
            public UndertowServer build() throws RuntimeException {
                checkState(mKernel != null, "Must provide a kernel");

                return new UndertowServer(theHttpServiceLoader, mKernel, mOnStart, mOnShutdown, mOptions);
            }
        };
    }

    // Narrows every ServerBuilder method to return UndertowServerBuilder, so chained calls keep a
    // build that returns UndertowServer; the default methods delegate to ServerBuilder and then
    // return this.
    public interface UndertowServerBuilder extends ServerBuilder {
        @Nonnull
        @Override
        public UndertowServerBuilder kernel(@Nonnull final Kernel theKernel);

        @Nonnull
        @Override
        public default UndertowServerBuilder host(@Nonnull final String theHost) {
            ServerBuilder.super.host(theHost);
            return this;
        }

        @Nonnull
        @Override
        public UndertowServerBuilder onShutdown(@Nonnull final Runnable theTask);

        @Nonnull
        @Override
        public UndertowServerBuilder onStart(@Nonnull final Runnable theTask);

        @Nonnull
        @Override
        public default UndertowServerBuilder port(final int thePort) {
            ServerBuilder.super.port(thePort);
            return this;
        }

        @Nonnull
        @Override
        public default UndertowServerBuilder sslPort(final int thePort) {
            ServerBuilder.super.sslPort(thePort);
            return this;
        }

        @Nonnull
        @Override
        public <ValueType> UndertowServerBuilder set(@Nonnull final Option<ValueType> theOption,
                                             @Nonnull final ValueType theValue);

        @Nonnull
        @Override
        public default UndertowServerBuilder setAll(@Nonnull final Options theOptions) {
            ServerBuilder.super.setAll(theOptions);
            return this;
        }

        @Nonnull
        @Override
        public UndertowServer build();
    }

    // Runs the request as the user named in the SD-Run-As header. Nothing happens when the header
    // is absent, empty, or names the caller (ignoring case). Otherwise the caller needs EXECUTE
    // permission on that user; without it a 401 is sent and the chain stops.
    private static final class ImpersonationHandler implements HttpHandler {
        private final HttpHandler mNext;

        ImpersonationHandler(final HttpHandler theNext) {
            mNext = theNext;
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws Exception {
            String aUserToImpersonate = header(exchange, "SD-Run-As").orElse(null);

            if (!Strings.isNullOrEmpty(aUserToImpersonate) && !aUserToImpersonate.equalsIgnoreCase(ShiroUtils.getAuthenticatedUsername())) {
                try {
                    require(ActionType.EXECUTE, CoreResourceType.USER, aUserToImpersonate);
                }
                catch (DrasatorAuthorizationException e) {
                    sendUnauthorized(exchange, String.format("Unauthorized to execute commands as user %s", aUserToImpersonate));
                    return;
                }

                final Subject aSubject = SecurityUtils.getSubject();
                final String aOriginalUser = ShiroUtils.getAuthenticatedUsername();

                String aRealm = "drasator";
                // Principals impersonated by zkadmin are placed in realm "pack" instead of
                // "drasator".
                if ("zkadmin".equalsIgnoreCase(aOriginalUser)) {
                    aRealm = "pack";
                }

                // Pushes the impersonated identity onto the subject and keeps the original user in
                // the session. releaseRunAs pops the identity when the exchange completes, so it
                // does not carry over to later requests.
                aSubject.runAs(new SimplePrincipalCollection(aUserToImpersonate, aRealm));
                aSubject.getSession().setAttribute("original.user", aOriginalUser);

                onExchangeComplete(exchange, aSubject::releaseRunAs);
            }

            mNext.handleRequest(exchange);
        }
    }

    // Applies two request headers before the rest of the chain: SD-Connection-Type is stored in
    // the Shiro session under CONNECTION_TYPE, and SD-Admin-TxId is set on Kernel.ADMIN_OPTIONS
    // for the duration of the call.
    private static final class DrasatorHeaderSubjectHandler implements HttpHandler {
        private final HttpHandler mNext;

        DrasatorHeaderSubjectHandler(final HttpHandler theNext) {
            mNext = theNext;
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws Exception {
            final String aConnectionType = header(exchange, "SD-Connection-Type").orElse(null);

            if (!Strings.isNullOrEmpty(aConnectionType)) {
                final Subject aSubject = SecurityUtils.getSubject();
                aSubject.getSession().setAttribute(CONNECTION_TYPE, aConnectionType);
            }

            // The admin transaction id a coordinator sends with a replicated admin change, which the change here takes
            Kernel.ADMIN_OPTIONS.set(header(exchange, "SD-Admin-TxId"));
            try {
                mNext.handleRequest(exchange);
            }
            finally {
                // Cleared in finally, even on an exception, so the value does not linger on this
                // thread for the next request it handles.
                Kernel.ADMIN_OPTIONS.remove();
            }
        }
    }

    // Adds CORS response headers to requests that carry an Origin header. An empty origins list,
    // or exactly one "*", allows every origin; otherwise the configured origins plus SAFE_ORIGINS
    // are allowed.
    private static final class CORSHandler implements HttpHandler {
        /**
         * Only these methods get the simple CORS headers; OPTIONS takes the preflight branch
         * instead.
         */
        private static final Set<HttpString> ALLOWED_METHODS = Sets.newHashSet(Methods.GET, Methods.POST, Methods.PUT, Methods.DELETE, Methods.HEAD);
        private final List<String> mAllowedOrigins;

        /**
         * Merged only into an explicit origin list, never into the allow-all case.
         */
        private final List<String> SAFE_ORIGINS = ImmutableList.of(
                "http://studio.example",
                "https://studio.example",
                "http://explorer.example",
                "https://explorer.example"
        );

        private final Boolean mAllowCredentials;
        private final boolean mAllowAllOrigins;
        private final HttpHandler inner;

        private CORSHandler(HttpHandler theInner, final List<String> theAllowedOrigins, final Boolean theAllowCredentials) {
            this.inner = theInner;
            // For example, [] or ["*"] give allow-all, while ["*", "a"] does not and is matched as
            // a literal list.
            mAllowAllOrigins = theAllowedOrigins.isEmpty()
                    || (theAllowedOrigins.size() == 1 && theAllowedOrigins.get(0).equals(WILDCARD));
            if (!mAllowAllOrigins) {
                // ImmutableSet drops duplicates between the configured list and SAFE_ORIGINS while
                // keeping insertion order.
                mAllowedOrigins = ImmutableSet.<String>builder()
                        .addAll(theAllowedOrigins)
                        .addAll(SAFE_ORIGINS).build()
                        .asList();
            }
            else {
                mAllowedOrigins = theAllowedOrigins;
            }
            // Credentials are never advertised when all origins are allowed, in line with the CORS
            // rule that a wildcard origin cannot be combined with credentials.
            mAllowCredentials = !mAllowAllOrigins && theAllowCredentials;
        }

        @Override
        public void handleRequest(final HttpServerExchange exchange) throws Exception {
            // Requests without an Origin header pass straight through with no CORS headers.
            if (exchange.getRequestHeaders().contains(Headers.ORIGIN)) {
                final String aOrigin = header(exchange, "Origin").get();
                final boolean aAllowedOrigin = mAllowAllOrigins || mAllowedOrigins.contains(aOrigin);
                final boolean aAllowedMethod = ALLOWED_METHODS.contains(exchange.getRequestMethod());
                // The headers are added in a commit listener, so they are set just before the
                // response goes out, whatever the inner handlers did.
                exchange.addResponseCommitListener(ex -> {
                    if (aAllowedOrigin && aAllowedMethod) {
                        addHeader(exchange,
                                HttpString.tryFromString("Access-Control-Allow-Methods"),
                                exchange.getRequestMethod().toString());
                        addHeader(exchange,
                                HttpString.tryFromString("Access-Control-Allow-Origin"),
                                mAllowAllOrigins ? "*" : aOrigin);
                    }
                    else if (aAllowedOrigin && exchange.getRequestMethod().equals(Methods.OPTIONS)) {
                        // Preflight: the status is forced to 200, and the requested method and
                        // headers are echoed back as allowed. For example, an allowed origin "a"
                        // sending OPTIONS with Access-Control-Request-Method PUT gets Allow-Origin
                        // a and Allow-Methods PUT.
                        final String aMethodName = header(exchange,
                                "Access-Control-Request-Method").orElse(null);
                        final String aRequestHeaders = header(exchange,
                                "Access-Control-Request-Headers").orElse(null);

                        exchange.setStatusCode(200);
                        addHeader(exchange,
                                HttpString.tryFromString("Access-Control-Allow-Origin"),
                                mAllowAllOrigins ? "*" : aOrigin);
                        if (aMethodName != null) {
                            addHeader(exchange,
                                    HttpString.tryFromString("Access-Control-Allow-Methods"),
                                    aMethodName);
                        }
                        if (aRequestHeaders != null) {
                            addHeader(exchange,
                                    HttpString.tryFromString("Access-Control-Allow-Headers"),
                                    aRequestHeaders);
                        }
                    }
                    // Applies after either branch whenever the origin is allowed and credentials
                    // are enabled.
                    if (aAllowedOrigin && mAllowCredentials) {
                        addHeader(exchange,
                                HttpString.tryFromString("Access-Control-Allow-Credentials"),
                                "true");
                    }
                });
            }

            // The inner handler runs after the listener is registered, so the listener still fires
            // for any response the inner handler commits.
            this.inner.handleRequest(exchange);
        }
    }

    // Runs the wrapped handler as the Shiro subject stored under SUBJECT_KEY, restoring the
    // identity captured before the static-file lookup.
    private static final class SubjectAssociativeHttpHandler implements HttpHandler {
        private final HttpHandler mHandler;

        public SubjectAssociativeHttpHandler(final HttpHandler theHandler) {
            mHandler = theHandler;
        }

        @Override
        public void handleRequest(final HttpServerExchange theExchange) throws Exception {
            ShiroUtils.checkedExecuteAs(theExchange.getAttachment(SUBJECT_KEY), () -> mHandler.handleRequest(theExchange));
        }
    }

    /**
     * A simple authentication mechanism to handle the case of disabled
     * security for developers, where the only user is root.
     */
    private static class DisabledAuthenticationMechanism implements AuthenticationMechanism {
        private final IdentityManager mIdentityManager;

        private DisabledAuthenticationMechanism(final IdentityManager theIdentityManager) {
            mIdentityManager = theIdentityManager;
        }

        /**
         * Verifies root with the password "root" against the identity manager and marks the
         * exchange authenticated as that account, under the mechanism name "disabled", whatever
         * the request carries. The false argument tells Undertow not to cache the result in a
         * session.
         */
        @Override
        public AuthenticationMechanismOutcome authenticate(final HttpServerExchange exchange, final SecurityContext securityContext) {
            final PasswordCredential credential = new PasswordCredential("root".toCharArray());
            final Account account = mIdentityManager.verify("root", credential);

            securityContext.authenticationComplete(account, "disabled", false);

            return AuthenticationMechanismOutcome.AUTHENTICATED;
        }

        @Override
        public ChallengeResult sendChallenge(final HttpServerExchange exchange, final SecurityContext securityContext) {
            return ChallengeResult.NOT_SENT;
        }
    }
}
