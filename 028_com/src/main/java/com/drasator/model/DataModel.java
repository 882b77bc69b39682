package com.drasator.model;

import com.google.common.annotations.Beta;
import com.drasator.stark.Statement;

/**
 * A {@code DataModel} consists of a set of named types and a set of statements.
 */
public interface DataModel {
	@Beta
	Iterable<Statement> getStatements();

	/**
	 * Return all the types in the model.
	 */
	Iterable<Type> getTypes();

	/**
	 * Return the type with the specified name; returns {@code null} if the type doesn't exist.
	 */
	Type getType(String theName);

	/**
	 * Creates a new empty instance of a {@link DataModelBuilder}.
	 */
	static DataModelBuilder builder() {
		// Each call returns a new builder, so builders from separate calls share no types or
		// statements.
		return new DataModelBuilderImpl();
	}
}
