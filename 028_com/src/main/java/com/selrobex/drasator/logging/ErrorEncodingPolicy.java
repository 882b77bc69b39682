package com.selrobex.drasator.logging;

import com.selrobex.drasator.ErrorCodes;
import com.drasator.ErrorCode;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Implementation of a Log4J2 {@link RewritePolicy} that will replace exceptions which have be coded with a new message indicating the
 * error code associated with the exception.
 */
@Plugin(name = "ErrorRewritePolicy", category = "Core", elementType = "rewritePolicy", printObject = true)
public class ErrorEncodingPolicy implements RewritePolicy {

    /**
     * For info level logs or higher, should the stack traces still be printed out?
     */
    private final boolean printStackTraces;

    /**
     * Create a new {@link ErrorEncodingPolicy}.
     */
    private ErrorEncodingPolicy(final boolean thePrintStackTraces) {
        printStackTraces = thePrintStackTraces;
    }

    /**
     * Events without a throwable pass through unchanged, so only failures get the error code
     * suffix.
     */
    @Override
    public LogEvent rewrite(final LogEvent source) {
        final Throwable aThrown = source.getThrown();

        if (aThrown == null) {
            return source;
        }

        // The coded message is built while the throwable is still attached. The builder copies
        // every other field of the source event.
        final Message codedMessage = getCodedMessage(source.getMessage(), aThrown);
        Log4jLogEvent.Builder eventBuilder = new Log4jLogEvent.Builder(source).setMessage(codedMessage);

        // remove the thrown exception if the level is info or more severe and the printStackTrace flag is not set
        if (!printStackTraces && source.getLevel().isMoreSpecificThan(Level.INFO)) {
            // isMoreSpecificThan(INFO) holds for INFO, WARN, ERROR and FATAL, so with the flag off
            // only DEBUG and TRACE keep the stack trace. The error detail survives in the message.
            eventBuilder = eventBuilder.setThrown(null);
        }

        return eventBuilder.build();
    }

    @Override
    public String toString() {
        return "ErrorEncodingPolicy";
    }

    /**
     * Returns a formatted message for the original message and the thrown {@code Throwable} from that message.
     *
     * @param baseMessage  the incoming message
     * @param thrown  the thrown exception to encode
     * @return {@code original + " (error [error code]: {{details}})"}, where the details are the exception message or,
     *         if it has none, the exception class name
     */
    private Message getCodedMessage(final Message baseMessage, final Throwable thrown) {
        // The base message is formatted first and passed as a single argument, so a "{}" in it or
        // in the exception message is not substituted again. Example: "Load failed" with exception
        // message "disk full" gives "Load failed (error <code>: disk full)".
        final String aFormattedMessage = baseMessage.getFormattedMessage();
        final ErrorCode code = ErrorCodes.parseCode(thrown);

        // if the thrown item has no message, use its class name as the detail instead
        if (thrown.getMessage() != null) {
            return new ParameterizedMessage("{} (error {}: {})", aFormattedMessage, code.getFormattedString(), thrown.getMessage());
        }
        else {
            return new ParameterizedMessage("{} (error {}: {})", aFormattedMessage, code.getFormattedString(), thrown.getClass().getName());
        }
    }

    /**
     * Creates a {@link ErrorEncodingPolicy}.
     * @param thePrintStackTraces  whether should print stack traces
     * @return the new policy
     */
    @PluginFactory
    public static ErrorEncodingPolicy createPolicy(@PluginAttribute("printStackTrace") final boolean thePrintStackTraces) {
        // An absent printStackTrace attribute binds as false, so INFO and above drop the throwable
        // by default.
        return new ErrorEncodingPolicy(thePrintStackTraces);
    }
}
