/*
 * Mutable counterpart of DataModel: callers declare datatypes and classes by name, give classes
 * properties and supertypes through the nested builders, add statements, then call build. Type and
 * property builders chain their setters and return themselves.
 */
package com.drasator.model;

import com.drasator.stark.Statement;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Mutable graph analogous to {@code DataModel}
 */
public interface DataModelBuilder {

	TypeBuilder newDatatype(String theName);

	TypeBuilder newClass(String theName);

	DataModel build();

	void addStatement(Statement theStatement);

	interface TypeBuilder extends TermBuilder {

		String getName();

		PropertyBuilder newProperty(String theName);

		TypeBuilder addSuper(String theSuperType);

	}

	interface PropertyBuilder extends TermBuilder {

		/**
		 * Takes the range as a type name, while the getter below returns it as an Optional Type.
		 */
		PropertyBuilder range(String theType);

		Optional<Type> range();

		PropertyBuilder minCardinality(int theMin);

		OptionalInt minCardinality();

		PropertyBuilder maxCardinality(int theMax);

		OptionalInt maxCardinality();
	}

}
