/*
 * Implements DataModelBuilder with one TypeBuilderImpl per type name and a set of statements.
 * newDatatype, newClass, PropertyBuilder.range and addSuper all go through newType, so every
 * mention of a name reuses the same builder and the same TypeImpl object. Whether a type is a
 * datatype is held as a three-valued Bool: the first call that knows fixes it, and a later
 * contradicting call fails. build copies the statements, but exposes the types through a Guava
 * transformValues view of the live map, so types and properties added afterwards also show in the
 * built model.
 */
package com.drasator.model;

import com.selrobex.common.base.Bool;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.drasator.stark.Statement;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import static com.selrobex.common.base.Bool.FALSE;
import static com.selrobex.common.base.Bool.TRUE;
import static com.selrobex.common.base.Bool.UNKNOWN;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Maps.transformValues;
import static com.google.common.collect.Sets.newHashSet;
import static com.drasator.model.Type.isBuiltinDatatype;

class DataModelBuilderImpl implements DataModelBuilder {

	/**
	 * A Set, so adding an equal statement twice keeps one copy.
	 */
	private final Set<Statement> statements = newHashSet();
	/**
	 * Keyed by type name; newType is the only place that adds entries.
	 */
	private final Map<String, TypeBuilderImpl> types = newHashMap();

	@Override
	public DataModel build() {
		// The statement set is copied here, while transformValues only wraps the types map as a
		// view that reads each builder's TypeImpl.
		return new DataModelImpl(newHashSet(statements),
								 transformValues(types,
												 (Function<TypeBuilderImpl, Type>) typeBuilderImpl -> typeBuilderImpl.type));
	}

	@Override
	public void addStatement(Statement theStatement) {
		statements.add(theStatement);
	}

	public TypeBuilder newDatatype(String theType) {
		return newType(theType, TRUE);
	}

	public TypeBuilder newClass(String theName) {
		return newType(theName, FALSE);
	}

	/**
	 * Returns the existing builder for the name, checking it against isDatatype when that is TRUE
	 * or FALSE; UNKNOWN skips the check. A new name with UNKNOWN becomes a datatype when
	 * Type.isBuiltinDatatype accepts it and otherwise stays undecided. For example, range on a
	 * builtin datatype name creates it as a datatype, and a later newClass with that name then
	 * fails in assertDatatype.
	 */
	private TypeBuilderImpl newType(final String theName, Bool isDatatype) {
		TypeBuilderImpl type = types.get(theName);
		if (type != null) {
			if (isDatatype.isKnown()) {
				type.assertDatatype(isDatatype.isTrue());
			}
		}
		else {
			if (!isDatatype.isKnown()) {
				if (isBuiltinDatatype(theName)) {
					isDatatype = TRUE;
				}
			}

			type = new TypeBuilderImpl(theName, isDatatype);

			types.put(theName, type);
		}

		return type;
	}

	/**
	 * Gives counts only, e.g. "3 types 10 statements".
	 */
	public String toString() {
		return new StringBuilder().append(types.size()).append(" types ").append(statements.size()).append(" statements")
								  .toString();
	}

	/**
	 * Holds the statement set and type map handed over by build; it never changes them itself.
	 */
	private static class DataModelImpl implements DataModel {
		private final Set<Statement> statements;
		private final Map<String, Type> types;

		public DataModelImpl(final Set<Statement> theStatements, final Map<String, Type> theEntities) {
			statements = theStatements;
			types = theEntities;
		}

		@Override
		public Iterable<Statement> getStatements() {
			return statements;
		}

		@Override
		public Iterable<Type> getTypes() {
			return types.values();
		}

		@Override
		public Type getType(final String theName) {
			return types.get(theName);
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final DataModelImpl that = (DataModelImpl) o;
			// Statements are ignored here, so two models with the same types but different
			// statements are equal.
			return Objects.equals(types, that.types);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since equal type maps always have equal key sets.
			return types.keySet().hashCode();
		}

		@Override
		public String toString() {
			return new StringBuilder().append("DefaultDataModel{\n").append(Joiner.on('\n').join(types.values()))
									  .append("}").toString();
		}
	}

	/**
	 * range and the cardinalities are assigned directly by PropertyBuilderImpl after construction.
	 */
	private static class PropertyImpl implements Property {
		private final String name;
		private final Type domain;
		private Optional<Type> range = Optional.empty();
		private OptionalInt minCardinality = OptionalInt.empty();
		private OptionalInt maxCardinality = OptionalInt.empty();

		public PropertyImpl(final String theName, final Type theDomain) {
			name = theName;
			domain = theDomain;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Type getDomain() {
			return domain;
		}

		@Override
		public Optional<Type> getRange() {
			return range;
		}

		@Override
		public OptionalInt getMinCardinality() {
			return minCardinality;
		}

		@Override
		public OptionalInt getMaxCardinality() {
			return maxCardinality;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final PropertyImpl that = (PropertyImpl) o;
			return Objects.equals(name, that.name) && Objects.equals(domain, that.domain) &&
				   Objects.equals(range, that.range) && Objects.equals(minCardinality, that.minCardinality) &&
				   Objects.equals(maxCardinality, that.maxCardinality);
		}

		@Override
		public int hashCode() {
			// Hashing on the name alone keeps a PropertyImpl in its type's property set valid
			// while its range and cardinalities are changed after insertion.
			return name.hashCode();
		}

		@Override
		public String toString() {
			// For name "age", min 0, no max and range "int" this gives "<age>[0..] <int>"; with
			// neither bound the brackets are left out.
			StringBuilder sb = new StringBuilder("<" + name + ">");
			if (getMinCardinality().isPresent() || getMaxCardinality().isPresent()) {
				sb.append("[");
				getMinCardinality().ifPresent(sb::append);
				sb.append("..");
				getMaxCardinality().ifPresent(sb::append);
				sb.append("]");
			}

			if (range.isPresent()) {
				sb.append(" <").append(range.get().getName()).append(">");
			}

			return sb.toString();
		}
	}

	/**
	 * datatype, properties and supers are filled in later by TypeBuilderImpl, not set once at
	 * construction.
	 */
	private static class TypeImpl implements Type {
		private final String name;

		private boolean datatype = false;
		private Set<Property> properties = newHashSet();
		private Set<Type> supers = newHashSet();

		public TypeImpl(final String theName, final boolean isDatatype) {
			name = theName;
			datatype = isDatatype;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isDatatype() {
			return datatype;
		}

		@Override
		public boolean isClass() {
			return !isDatatype();
		}

		@Override
		public Set<Property> getProperties() {
			return properties;
		}

		@Override
		public Set<Type> getSupers() {
			return supers;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final TypeImpl that = (TypeImpl) o;
			return datatype == that.datatype && Objects.equals(name, that.name) &&
				   Objects.equals(supers, that.supers) && Objects.equals(properties, that.properties);
		}

		@Override
		public int hashCode() {
			// Name-only hashing keeps a TypeImpl usable in supers sets and ranges while its
			// properties and supers keep growing.
			return name.hashCode();
		}

		@Override
		public String toString() {
			// A datatype prints as one line with no supers or properties; a class prints one line,
			// then one tab-indented line per property.
			if (datatype) {
				return "Datatype <" + name + ">";
			}

			String str = "Class <" + name + ">";

			if (!supers.isEmpty()) {
				str += " extends <" + Joiner.on(">, <").join(supers) + ">";
			}

			str += "\n";

			if (!properties.isEmpty()) {
				str += "\t" + Joiner.on("\n\t").join(properties) + "\n";
			}

			return str;
		}
	}

	/**
	 * An inner, non-static class so that range can call the enclosing builder's newType.
	 */
	private class PropertyBuilderImpl implements PropertyBuilder {
		private PropertyImpl property;

		private PropertyBuilderImpl(final String name, final Type domain) {
			property = new PropertyImpl(name, domain);
		}

		@Override
		public PropertyBuilder range(final String theType) {
			// Creates the range type if it is not yet known, using UNKNOWN so that naming it as a
			// range does not decide whether it is a class or datatype.
			property.range = Optional.of(newType(theType, UNKNOWN).type);
			return this;
		}

		@Override
		public Optional<Type> range() {
			return property.getRange();
		}

		@Override
		public PropertyBuilder minCardinality(int theMin) {
			// Any int is accepted; it is not checked against zero or the maximum.
			property.minCardinality = OptionalInt.of(theMin);
			return this;
		}

		@Override
		public OptionalInt minCardinality() {
			return property.minCardinality;
		}

		@Override
		public PropertyBuilder maxCardinality(int theMax) {
			property.maxCardinality = OptionalInt.of(theMax);
			return this;
		}

		@Override
		public OptionalInt maxCardinality() {
			return property.maxCardinality;
		}
	}

	/**
	 * Keeps its own Bool next to the TypeImpl, since TypeImpl stores only a boolean and cannot
	 * record an undecided kind.
	 */
	private class TypeBuilderImpl implements TypeBuilder {
		private TypeImpl type;
		private Bool isDatatype;
		private Map<String, PropertyBuilderImpl> properties;

		private TypeBuilderImpl(String name, Bool isDatatype) {
			this.type = new TypeImpl(name, isDatatype.isTrue());
			this.isDatatype = isDatatype;
			this.properties = newHashMap();
		}

		private void assertClass() {
			assertDatatype(false);
		}

		/**
		 * When the kind is already known, checkArgument throws IllegalArgumentException on a
		 * mismatch; when it is not, both the Bool and TypeImpl.datatype are set.
		 */
		private void assertDatatype(boolean isDatatype) {
			if (this.isDatatype.isKnown()) {
				checkArgument(this.isDatatype.isTrue() == isDatatype,
							  "Type cannot be both a class and datatype: " + getName());
			}
			else {
				this.isDatatype = Bool.valueOf(isDatatype);
				type.datatype = isDatatype;
			}
		}

		public String getName() {
			return type.getName();
		}

		/**
		 * Asserting class first both rejects properties on a datatype and fixes an undecided type
		 * as a class. Repeating a name returns the same builder, so later range or cardinality
		 * calls change that one property.
		 */
		public PropertyBuilderImpl newProperty(final String theName) {
			assertClass();

			PropertyBuilderImpl builder = properties.get(theName);

			if (builder == null) {
				builder = new PropertyBuilderImpl(theName, type);
				properties.put(theName, builder);
				type.properties.add(builder.property);
			}

			return builder;
		}

		public TypeBuilder addSuper(final String theSuperType) {
			assertClass();

			// The supertype is created or checked as a class; the Set drops a repeated supertype.
			type.supers.add(newType(theSuperType, FALSE).type);

			return this;
		}
	}
}
