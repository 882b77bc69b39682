/*
 * Implements graphql-java's error interface as an immutable value with a message, source locations
 * and an error type. The static `create` methods are the only way in. The exception variant pulls
 * the message and line/column from an ANTLR `RecognitionException` cause when there is one.
 * Overloads without a type default to InvalidSyntax, and a null message becomes "GraphQL Error".
 */
package com.selrobex.drasator.graphql;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.GraphqlErrorHelper;
import graphql.language.SourceLocation;
import graphql.org.antlr.v4.runtime.RecognitionException;

import java.util.List;

public class GraphQLGenericError implements GraphQLError {
    private static final String PREFIX = "GraphQL Error";

    private final String message;
    private final List<SourceLocation> locations;
    private final ErrorType errorType;

    /**
     * Every factory that takes no error type ends up here, so even plain messages from
     * `create(String)` are reported as InvalidSyntax.
     */
    private GraphQLGenericError(final ImmutableList<SourceLocation> sourceLocations, final String msg) {
        this(sourceLocations, msg, ErrorType.InvalidSyntax);
    }

    private GraphQLGenericError(final ImmutableList<SourceLocation> sourceLocations, final String msg, final ErrorType errorType) {
        this.message = (msg == null) ? PREFIX : msg;
        this.locations = sourceLocations;
        this.errorType = Preconditions.checkNotNull(errorType, "Error type cannot be null");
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
        return errorType;
    }

    @Override
    public String toString() {
        return "GraphQLError{message=" + message + " ,locations=" + locations + "}";
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hashing are delegated to graphql-java's helper, which compares error
        // contents rather than object identity.
        return GraphqlErrorHelper.equals(this, o);
    }

    @Override
    public int hashCode() {
        return GraphqlErrorHelper.hashCode(this);
    }

    public static GraphQLGenericError create(final Exception parseException) {
        String msg = parseException.getMessage();
        // For a recognition failure, the position comes from the offending token's line and
        // character offset. A null recognition message is replaced with "Syntax error".
        if (parseException.getCause() instanceof RecognitionException) {
            RecognitionException recognitionException = (RecognitionException) parseException.getCause();
            msg = (recognitionException.getMessage() == null) ? "Syntax error" : recognitionException.getMessage();
            SourceLocation sourceLocation = new SourceLocation(recognitionException.getOffendingToken().getLine(),
                                                               recognitionException.getOffendingToken().getCharPositionInLine()
            );
            return create(msg, sourceLocation);
        } else {
            // Uses the exception's own message, which may be null and then becomes PREFIX in the
            // constructor.
            return create(msg);
        }
    }

    public static GraphQLGenericError create(String msg){
        return new GraphQLGenericError(ImmutableList.of(), msg);
    }

    public static GraphQLGenericError create(String msg, SourceLocation location){
        return new GraphQLGenericError(ImmutableList.of(location), msg);
    }

    /**
     * The list is copied into an ImmutableList; Guava's `copyOf` throws on null elements.
     */
    public static GraphQLGenericError create(String msg, List<SourceLocation> locations) {
        return new GraphQLGenericError(ImmutableList.copyOf(locations), msg);
    }

    public static GraphQLGenericError create(String msg, List<SourceLocation> locations, ErrorType errorType) {
        return new GraphQLGenericError(ImmutableList.copyOf(locations), msg, errorType);
    }

    public static GraphQLGenericError create(String msg, ErrorType errorType) {
        return new GraphQLGenericError(ImmutableList.of(), msg, errorType);
    }
}
