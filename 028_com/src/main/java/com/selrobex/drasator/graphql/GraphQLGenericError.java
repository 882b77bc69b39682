/*
 * Adapts exceptions and plain messages to graphql-java's error interface. A null message falls
 * back to a fixed prefix, and locations are kept as an immutable list. Equality and hashing are
 * delegated to GraphqlErrorHelper.
 */
package com.selrobex.drasator.graphql;

import com.google.common.collect.ImmutableList;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.GraphqlErrorHelper;
import graphql.language.SourceLocation;

import java.util.List;

import org.antlr.v4.runtime.RecognitionException;

/**
 * Represents generic graphql error.
 * <p>
 * This class is intended to serve general purpose exception to error mapping.
 *
 */
public class GraphQLGenericError implements GraphQLError {

	private static final String PREFIX = "GraphQL Error";

	private final String message;

	private final List<SourceLocation> locations;

    private GraphQLGenericError(final ImmutableList<SourceLocation> sourceLocations, final String msg)  {
        // A null message from any factory becomes "GraphQL Error".
        this.message = msg == null ? PREFIX : msg;
        this.locations = sourceLocations;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public List<SourceLocation> getLocations() {
        return locations;
    }

    @Override
    public ErrorType getErrorType() {
        // Every instance reports InvalidSyntax, whatever caused it.
        return ErrorType.InvalidSyntax;
    }

    @Override
    public String toString() {
        return "GraphQLError{" +
                "message=" + message +
                " ,locations=" + locations +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        return GraphqlErrorHelper.equals(this, o);
    }

    @Override
    public int hashCode() {
        return GraphqlErrorHelper.hashCode(this);
    }

    /**
     * When the cause is an ANTLR RecognitionException, takes its message (or "Syntax error" if
     * null) and the offending token's line and column. Otherwise it uses the exception's own
     * message with no location.
     */
    public static GraphQLGenericError create(final Exception parseException) {
    	String msg = parseException.getMessage();
    	if (parseException.getCause() instanceof RecognitionException) {
    		final RecognitionException recognitionException = (RecognitionException) parseException.getCause();
			msg = recognitionException.getMessage() == null ? "Syntax error" : recognitionException.getMessage();
			final SourceLocation sourceLocation = new SourceLocation(recognitionException.getOffendingToken().getLine(),
                    recognitionException.getOffendingToken().getCharPositionInLine());
			return create(msg, sourceLocation);
		}
		return create(msg);
    }

	public static GraphQLGenericError create(final String msg) {
		return new GraphQLGenericError(ImmutableList.of(), msg);
	}

	/**
	 * Guava's ImmutableList.of rejects a null location.
	 */
	public static GraphQLGenericError create(final String msg, final SourceLocation location) {
		return new GraphQLGenericError(ImmutableList.of(location), msg);
	}

    public static GraphQLGenericError create(final String msg, final List<SourceLocation> locations) {
        // Copies the list defensively; Guava's copyOf rejects null elements.
        return new GraphQLGenericError(ImmutableList.copyOf(locations), msg);
    }
}
