/*
 * Implements graphql-java's GraphQLError with a message, an immutable list of source locations and
 * an error type, built only through the static create factories. Factories that take no type
 * report InvalidSyntax, and create(Exception) pulls a line and column from an ANTLR parse failure
 * when that is the cause. Equality and hashing delegate to GraphqlErrorHelper.
 */
package com.selrobex.drasator.graphql;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.GraphqlErrorHelper;
import graphql.language.SourceLocation;

import java.util.List;

import org.antlr.v4.runtime.RecognitionException;

/**
 * Generic {@link GraphQLError} for reporting errors.
 *
 */
public class GraphQLGenericError implements GraphQLError {

	private static final String PREFIX = "GraphQL Error";

	private final String message;
	private final List<SourceLocation> locations;
	private final ErrorType errorType;

	/**
	 * Used by every factory without an ErrorType argument, so those errors report InvalidSyntax.
	 */
	private GraphQLGenericError(ImmutableList<SourceLocation> sourceLocations, String theMsg) {
		this(sourceLocations, theMsg, ErrorType.InvalidSyntax);
	}

	private GraphQLGenericError(ImmutableList<SourceLocation> sourceLocations, String theMsg, ErrorType errorType) {
		// A null message becomes the fixed prefix text, so getMessage never returns null; a null
		// error type throws NullPointerException.
		this.message = theMsg == null ? PREFIX : theMsg;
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
		// The text shows message and locations but not the error type.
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

	public static GraphQLGenericError create(Exception thePE) {
		String msg = thePE.getMessage();

		// Only a RecognitionException cause yields a location, from the offending token's line and
		// position in line; any other exception keeps its own message, and a null one then falls
		// back to the prefix.
		if (thePE.getCause() instanceof RecognitionException) {
			RecognitionException aRE = (RecognitionException) thePE.getCause();
			msg = aRE.getMessage() == null ? "Syntax error" : aRE.getMessage();
			SourceLocation aLocation = new SourceLocation(aRE.getOffendingToken().getLine(), aRE.getOffendingToken().getCharPositionInLine());

			return create(msg, aLocation);
		}
		else {
			return create(msg);
		}
	}

	/**
	 * Create a new error with the specified message
	 */
	public static GraphQLGenericError create(String theMsg) {
		return new GraphQLGenericError(ImmutableList.of(), theMsg);
	}

	/**
	 * Create a new error with the specified message and source location.
	 */
	public static GraphQLGenericError create(String theMsg, SourceLocation theLoc) {
		return new GraphQLGenericError(ImmutableList.of(theLoc), theMsg);
	}

	/**
	 * Create a new error with the given message and source locations
	 */
	public static GraphQLGenericError create(String theMsg, List<SourceLocation> theLocs) {
		// copyOf takes a snapshot, so later changes to the caller's list do not show in the error;
		// Guava rejects null elements.
		return new GraphQLGenericError(ImmutableList.copyOf(theLocs), theMsg);
	}

	/**
	 * Create a new error with the given message, source locations and type.
	 */
	public static GraphQLGenericError create(String theMsg, List<SourceLocation> theLocs, ErrorType theType) {
		return new GraphQLGenericError(ImmutableList.copyOf(theLocs), theMsg, theType);
	}

	/**
	 * Create a new error with the given message and type.
	 */
	public static GraphQLGenericError create(String theMsg, ErrorType theType) {
		return new GraphQLGenericError(ImmutableList.of(), theMsg, theType);
	}
}
