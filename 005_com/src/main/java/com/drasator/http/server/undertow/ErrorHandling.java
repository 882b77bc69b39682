package com.drasator.http.server.undertow;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the errors of request handlers into responses. Handlers are registered with {@link #add}; the one
 * registered last that accepts an error answers it, so a handler for a specific error type added by a service
 * takes precedence over the server's general one.
 */
public final class ErrorHandling {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandling.class);

    private static final Deque<ErrorHandler> HANDLERS = new ConcurrentLinkedDeque<>();

    private ErrorHandling() {
        throw new AssertionError();
    }

    /**
     * Answers the errors it {@link #test tests} true for, by writing the response to the exchange.
     */
    public interface ErrorHandler extends BiConsumer<Throwable, HttpServerExchange>, Predicate<Throwable> {
    }

    public static void add(@Nonnull final ErrorHandler theHandler) {
        HANDLERS.addFirst(theHandler);
    }

    /**
     * Registers a handler for the errors of the given type (and its subtypes).
     */
    public static <T extends Throwable> void add(@Nonnull final Class<T> theType, @Nonnull final BiConsumer<? super T, HttpServerExchange> theHandler) {
        add(new ErrorHandler() {
            @Override
            public void accept(final Throwable theThrowable, final HttpServerExchange theExchange) {
                theHandler.accept(theType.cast(theThrowable), theExchange);
            }

            @Override
            public boolean test(final Throwable theThrowable) {
                return theType.isInstance(theThrowable);
            }
        });
    }

    /**
     * Answers the exchange with the error, through the last registered handler accepting it; with a plain 500
     * when none does.
     */
    public static void sendErrorResponse(@Nonnull final Throwable theThrowable, @Nonnull final HttpServerExchange theExchange) {
        for (ErrorHandler aHandler : HANDLERS) {
            if (aHandler.test(theThrowable)) {
                try {
                    aHandler.accept(theThrowable, theExchange);
                }
                catch (Throwable theError) {
                    LOGGER.error("The error handler failed while answering an error", theError);
                    LOGGER.error("The error answered", theThrowable);
                    if (!theExchange.isResponseStarted()) {
                        theExchange.setStatusCode(StatusCodes.INTERNAL_SERVER_ERROR);
                    }
                    if (!theExchange.isComplete()) {
                        theExchange.endExchange();
                    }
                }
                return;
            }
        }

        LOGGER.error("Unhandled error in an HTTP request", theThrowable);

        if (!theExchange.isResponseStarted()) {
            final String aMessage = theThrowable.getMessage() == null ? theThrowable.toString() : theThrowable.getMessage();
            theExchange.setStatusCode(StatusCodes.INTERNAL_SERVER_ERROR);
            theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            theExchange.getResponseSender().send(aMessage);
        }
        else {
            theExchange.endExchange();
        }
    }

    /**
     * Runs the task off the I/O thread, on the exchange's dispatch executor (the pool its route's priority picked);
     * an error of the task is answered with {@link #sendErrorResponse}.
     */
    public static void safeDispatch(@Nonnull final HttpServerExchange theExchange, @Nonnull final Runnable theTask) {
        theExchange.dispatch(() -> {
            try {
                theTask.run();
            }
            catch (Throwable theThrowable) {
                sendErrorResponse(theThrowable, theExchange);
            }
        });
    }
}
