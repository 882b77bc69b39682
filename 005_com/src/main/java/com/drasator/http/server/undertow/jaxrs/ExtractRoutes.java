/*
 * Builds Route objects from a resource object's JAX-RS annotations. The class-level @Path is
 * appended to the given root. Each declared method with an HTTP-verb annotation becomes a route
 * whose path, verbs, media types, priority and insecure flag come from its own annotations. Its
 * handler calls the method through a MethodHandle made once, at build time. At request time
 * handleIt either calls the method on the current thread or dispatches it to a worker. It carries
 * the admin options thread-local and any Shiro subject across to that worker. Every routed method
 * must take exactly one HttpServerExchange, or building fails.
 */
package com.drasator.http.server.undertow.jaxrs;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.Kernel;
import com.google.common.base.Throwables;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.Route;

import io.undertow.server.HttpServerExchange;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

public final class ExtractRoutes {

  /**
   * Defaults to true. While true, every route is dispatched through ErrorHandling.safeDispatch
   * whatever its BlockingCall annotation says.
   */
  private static final boolean ALWAYS_ROUTE_TO_WORKER_POOL =
    SystemUtil.getPropertyAsBoolean("com.drasator.http.server.always_route_to_worker_pool", true);

  private ExtractRoutes() {
    // Stops instantiation, even by reflection.
    throw new AssertionError();
  }

  @Nonnull
  public static <T> Iterable<Route> process(@Nonnull final T theObj, @Nonnull final HttpPath theRoot) {
    HttpPath aPath = theRoot;

    final Path aAnnotation = theObj.getClass().getAnnotation(Path.class);

    if (aAnnotation != null) {
      String aSegment = aAnnotation.value();

      // A leading slash is dropped before segmenting, so "/users" and "users" give the same path.
      aPath = aPath.segment(aSegment.startsWith("/") ? aSegment.substring(1) : aSegment);
    }

    final List<Route> aResults = new LinkedList<>();

    final HttpPath aFinalPath = aPath;

    // Only methods declared directly on the class are scanned, private ones included; inherited
    // methods are never routed.
    Stream.of(theObj.getClass().getDeclaredMethods())
          .filter(theMethod -> theMethod.isAnnotationPresent(GET.class) ||
                               theMethod.isAnnotationPresent(POST.class) ||
                               theMethod.isAnnotationPresent(PUT.class) ||
                               theMethod.isAnnotationPresent(DELETE.class) ||
                               theMethod.isAnnotationPresent(HEAD.class) ||
                               theMethod.isAnnotationPresent(OPTIONS.class) ||
                               theMethod.isAnnotationPresent(PATCH.class))
          .map(theMethod -> createRoute(theObj, theMethod, aFinalPath))
          .forEach(aResults::add);

    return aResults;
  }

  private static <T> Route createRoute(@Nonnull final T theObj, @Nonnull final Method theMethod, @Nonnull final HttpPath theRoot) {
    final MethodHandles.Lookup aLookup = MethodHandles.lookup();

    try {
      // Needed so that unreflect succeeds on private or otherwise inaccessible methods.
      theMethod.setAccessible(true);

      boolean isBlocking = theMethod.getAnnotation(BlockingCall.class) != null;
      MethodHandle aHandle = aLookup.unreflect(theMethod);

      // This check runs after unreflect. An IllegalStateException raised here passes through
      // Throwables.propagate unchanged and aborts the whole process call.
      if (theMethod.getParameterCount() != 1) {
        throw new IllegalStateException(String.format("%s.%s has %s parameters, 1 expected.", theObj.getClass().getSimpleName(), theMethod.getName(), theMethod.getParameterCount()));
      }

      if (!theMethod.getParameterTypes()[0].equals(HttpServerExchange.class)) {
        throw new IllegalStateException(String.format("%s.%s has parameter of type %s, %s expected.", theObj.getClass().getSimpleName(), theMethod.getName(), theMethod.getParameterTypes()[0].getName(), HttpServerExchange.class.getName()));
      }

      HttpPath aPath = theRoot;

      final Path aAnnotation = theMethod.getAnnotation(Path.class);

      if (aAnnotation != null) {
        String aSegment = aAnnotation.value();
        aPath = aPath.segment(aSegment.startsWith("/") ? aSegment.substring(1) : aSegment);
      }

      final Route.RouteBuilder aBuilder = Route.builder(aPath.path());

      // Each verb annotation is checked on its own, so a method marked both GET and POST gets a
      // route for both.
      if (theMethod.isAnnotationPresent(GET.class)) {
        aBuilder.GET();
      }

      if (theMethod.isAnnotationPresent(POST.class)) {
        aBuilder.POST();
      }

      if (theMethod.isAnnotationPresent(PUT.class)) {
        aBuilder.PUT();
      }

      if (theMethod.isAnnotationPresent(DELETE.class)) {
        aBuilder.DELETE();
      }

      if (theMethod.isAnnotationPresent(HEAD.class)) {
        aBuilder.HEAD();
      }

      if (theMethod.isAnnotationPresent(OPTIONS.class)) {
        aBuilder.OPTIONS();
      }

      if (theMethod.isAnnotationPresent(PATCH.class)) {
        aBuilder.PATCH();
      }

      if (theMethod.isAnnotationPresent(Insecure.class)) {
        aBuilder.insecure();
      }

      final Priority aPriority = theMethod.getAnnotation(Priority.class);

      if (aPriority != null) {
        aBuilder.priority(aPriority.value());
      }

      final Produces aProduces = theMethod.getAnnotation(Produces.class);

      if (aProduces != null) {
        // MediaType.valueOf parses each string, for example "application/json". A malformed string
        // throws, and that fails route building.
        Stream.of(aProduces.value()).map(MediaType::valueOf).forEach(theMediaType -> aBuilder.produces(theMediaType));
      }

      final Consumes aConsumes = theMethod.getAnnotation(Consumes.class);

      if (aConsumes != null) {
        Stream.of(aConsumes.value()).map(MediaType::valueOf).forEach(theMediaType -> aBuilder.consumes(theMediaType));
      }

      // The handle, target and blocking flag are captured, so no reflection happens per request.
      return aBuilder.handler(theExchange -> handleIt(aHandle, theObj, theExchange, isBlocking)).build();
    }
    catch (Exception theThrowable) {
      // Checked exceptions such as IllegalAccessException from unreflect are wrapped as unchecked
      // exceptions; runtime exceptions are rethrown as they are.
      throw Throwables.propagate(theThrowable);
    }
  }

  private static void handleIt(@Nonnull final MethodHandle theMethod, @Nonnull final Object theObj, @Nonnull final HttpServerExchange theParam, boolean theBlocking) {
    try {
      // When the property is false, only BlockingCall methods that are on an IO thread are
      // dispatched. Everything else runs on the current thread.
      if (ALWAYS_ROUTE_TO_WORKER_POOL || (theBlocking && theParam.isInIoThread())) {
        // The admin transaction id read from the request goes along to the worker thread too.
        final Optional<String> aAdminTx = Kernel.ADMIN_OPTIONS.get();
        Runnable aRunnable = () -> {
          // Sets the captured value on the worker thread. The finally block removes it, so a
          // pooled thread does not carry it into later tasks.
          Kernel.ADMIN_OPTIONS.set(aAdminTx);
          try {
            theMethod.invoke(theObj, theParam);
          }
          catch (Throwable theThrowable) {
            // Throwables.propagate rethrows, so the failure leaves the runnable on the worker
            // thread instead of reaching the catch in handleIt.
            Throwables.propagate(theThrowable);
          }
          finally {
            Kernel.ADMIN_OPTIONS.remove();
          }
        };
        // Binding the caller's Shiro subject makes its security context visible while the worker
        // runs the method. With no subject, the runnable runs without one.
        Subject aSubject = ThreadContext.getSubject();
        ErrorHandling.safeDispatch(theParam,
                                   aSubject == null ? aRunnable : ThreadContext.getSubject()
                                                                               .associateWith(aRunnable));
        // Returning here keeps the method from also being invoked on the current thread.
        return;
      }

      theMethod.invoke(theObj, theParam);
    }
    catch (Throwable theThrowable) {
      // Any throwable from the direct call, or from scheduling the dispatch, becomes an error
      // response on this exchange.
      ErrorHandling.sendErrorResponse(theThrowable, theParam);
    }
  }
}
