/*
 * Chooses which executor will run a request, then always passes the exchange to the next handler.
 * The route result attached under UndertowServer.ROUTE_KEY supplies a base priority, but only when
 * its code is 200. That priority is compared with the answer of every loaded
 * RequestPriorityClassifier, and the highest in RequestPriority declaration order wins (USER <
 * ADMIN_STATUS < ADMIN). The winner selects one of three executors. The classifier list is built
 * once per class and shared by all instances.
 */
package com.drasator.http.server.undertow;

import com.selrobex.common.base.Streams;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.base.Throwables;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestClassHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestClassHandler.class);

    /**
     * Each classifier class is created once through its no-argument constructor when this class
     * initializes. Any failure is rethrown unchecked, so class initialization fails.
     */
    private static final List<RequestPriorityClassifier> REQUEST_PRIORITY_CLASSIFIERS = ServiceLoaders.classesOf(RequestPriorityClassifier.class).stream()
                                                                                                      .<RequestPriorityClassifier>map(c -> {
                                                                                                          try {
                                                                                                              return c.newInstance();
                                                                                                          } catch (Exception ex) {
                                                                                                              throw Throwables.propagate(ex);
                                                                                                          }
                                                                                                      })
                                                                                                      .collect(Collectors.toList());

    private final HttpHandler mNext;

    /**
     * There is one executor per priority: ADMIN_STATUS, ADMIN and USER.
     */
    private final Executor mAdminStatusExecutor;
    private final Executor mAdminExecutor;
    private final Executor mUserExecutor;

    public RequestClassHandler(HttpHandler theNext,
                               Executor theAdminStatusExecutor,
                               Executor theAdminExecutor,
                               Executor theUserExecutor) {
        mNext                = theNext;
        mAdminStatusExecutor = theAdminStatusExecutor;
        mAdminExecutor       = theAdminExecutor;
        mUserExecutor        = theUserExecutor;
    }

    @Override
    public void handleRequest(HttpServerExchange theRequest) throws Exception {
        // The route attachment must be present, because a null result would throw a
        // NullPointerException on code(). For example, a 200 route with priority USER and a
        // classifier answering ADMIN gives max = ADMIN, so the admin executor is chosen. For a
        // non-200 code the Optional is empty and no executor is set.
        final Router.RoutingResult aRoutingResult = theRequest.getAttachment(UndertowServer.ROUTE_KEY);
        // 404s will not have routes and thus no base priority, just proceed.
        Optional.ofNullable(aRoutingResult.code() == 200
                                ? aRoutingResult.route().priority()
                                : null)
                .flatMap(basePriority -> Streams.concat(REQUEST_PRIORITY_CLASSIFIERS.stream()
                                                                                    .map(c -> c.apply(theRequest)),
                                                        Stream.of(basePriority))
                                                .max(Comparator.naturalOrder()))
                .ifPresent(priority -> {
                    // DEFAULT is USER, so the default branch shares the user pool.
                    switch (priority) {
                        case ADMIN_STATUS: {
                            LOGGER.trace("Received request {}. Routing to admin status thread pool.", theRequest.getRequestPath());
                            // This only selects the executor used if the exchange is later
                            // dispatched; nothing is dispatched here.
                            theRequest.setDispatchExecutor(mAdminStatusExecutor);
                            break;
                        }
                        case ADMIN: {
                            LOGGER.trace("Received request {}. Routing to admin thread pool.", theRequest.getRequestPath());
                            theRequest.setDispatchExecutor(mAdminExecutor);
                            break;
                        }
                        case USER:
                        default: {
                            LOGGER.trace("Received request {}.  Routing to user thread pool.", theRequest.getRequestPath());
                            theRequest.setDispatchExecutor(mUserExecutor);
                            break;
                        }
                    }
                });

        // The request is delegated in every case, keeping Undertow's default dispatch executor
        // when no priority was found.
        mNext.handleRequest(theRequest);
    }
}
