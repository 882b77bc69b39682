package com.selrobex.drasator.graphql;

import com.google.common.collect.ImmutableList;

import graphql.GraphQLError;
import graphql.GraphQLException;
import graphql.language.Node;
import graphql.language.SourceLocation;

import java.util.List;

/**
 * Carries GraphQL errors out of query translation, to be returned as the errors of the execution result.
 */
public final class GraphQLWrappedException extends GraphQLException {

	private final List<GraphQLError> mErrors;

	private GraphQLWrappedException(final List<? extends GraphQLError> theErrors) {
		super(theErrors.isEmpty() ? "GraphQL Error" : theErrors.get(0).getMessage());
		mErrors = ImmutableList.copyOf(theErrors);
	}

	public List<GraphQLError> getErrors() {
		return mErrors;
	}

	public static GraphQLWrappedException create(final GraphQLError theError) {
		return new GraphQLWrappedException(ImmutableList.of(theError));
	}

	public static GraphQLWrappedException create(final List<? extends GraphQLError> theErrors) {
		return new GraphQLWrappedException(theErrors);
	}

	/**
	 * An error with the given message, located at the given node of the query if it is not null.
	 */
	public static GraphQLWrappedException create(final Node<?> theNode, final String theMessage) {
		final SourceLocation aLocation = theNode == null ? null : theNode.getSourceLocation();
		return create(aLocation == null
		              ? GraphQLGenericError.create(theMessage)
		              : GraphQLGenericError.create(theMessage, aLocation));
	}
}
