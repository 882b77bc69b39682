/*
 * Turns a DataModel into a graphql-java schema. Each model type that is neither a datatype nor
 * builtin becomes an object type with a non-null iri field of type ID plus one field per property,
 * inherited ones included, and is also exposed as a same-named field of the QueryType root. Model
 * names are shortened through the namespace prefixes from the options or, failing that, reduced to
 * a sanitized local name that carries an @iri directive holding the source name. Type names share
 * one namespace per write call, field names one per object type, and a cache keeps a type's name
 * identical everywhere it is referenced.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.Datatype;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeReference;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;

import static com.google.common.base.Preconditions.checkState;
import static com.drasator.model.NameFormatters.localname;
import static com.drasator.stark.Values.iri;
import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLByte;
import static graphql.Scalars.GraphQLFloat;
import static graphql.Scalars.GraphQLID;
import static graphql.Scalars.GraphQLInt;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLShort;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLNonNull.nonNull;

public class GraphQLDataModelWriter implements DataModelWriter {

	/**
	 * Name of GraphQL field that refers to the unique id of a type
	 */
	private static final String IRI_FIELD = "iri";

	/**
	 * Pattern of valid GraphQL names
	 */
	private static final Pattern VALID_NAME_PATTERN = Pattern.compile("[_A-Za-z][_0-9A-Za-z]*");

	/**
	 * Prefix table used by formatName to shorten IRIs; each write call adds the mappings from the
	 * NAMESPACES option.
	 */
	private PrefixMapping prefixes = new PrefixMapping();

	/**
	 * GraphQL type names taken in the current write call; formatName tells type naming from field
	 * naming by comparing against this exact set instance.
	 */
	private Set<String> typeNames = Sets.newHashSet();
	/**
	 * Cache keyed only by the source name, shared by types and fields. A type name formatted once
	 * returns the same result later; a field name is reused only while it is free in the passed
	 * set. This keeps a type reference's name equal to the name of the object type it points to.
	 */
	private Map<String, FormattedName> formattedNames = Maps.newHashMap();

	/**
	 * @see DataModelWriter#getFormat()
	 */
	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.GRAPHQL;
	}

	public GraphQLSchema write(DataModel theDataModel, Options theOptions) {
		theOptions.get(DataModelWriterOptions.NAMESPACES).forEach(ns -> prefixes.setMapping(ns.prefix(), ns.iri()));

		// Both name tables must start empty for each schema, otherwise names from a previous model
		// would count as taken and force numbered suffixes.
		typeNames.clear();
		formattedNames.clear();

		// Reserve the name of the built-in ID scalar so no generated type clashes with it
		typeNames.add(GraphQLID.getName());

		GraphQLObjectType.Builder queryType = GraphQLObjectType.newObject()
		                                                       .name("QueryType");

		// Each object type gets a root query field named like the type, e.g. a type formatted as
		// ex_Person yields the query field ex_Person of type ex_Person.
		for (Type anEntity : theDataModel.getTypes()) {
			// skip literal types and any other built-in types
			if (anEntity.isDatatype() || anEntity.isBuiltin()) {
				continue;
			}

			GraphQLObjectType aType = createObjectType(anEntity);

			if (aType != null) {
				queryType.field(GraphQLFieldDefinition.newFieldDefinition()
				                                      .name(aType.getName())
				                                      .type(aType));
			}
		}

		// Field types given as GraphQLTypeReference names are resolved when the schema is built;
		// every generated object type is reachable as a query field, so references to those names
		// can be found.
		return GraphQLSchema.newSchema()
		                    .query(queryType)
		                    .additionalDirectives(DrasatorDirectives.ALL)
		                    .build();
	}

	@Override
	public void write(OutputStream theOutput, DataModel theModel, Options theOptions) {
		GraphQLSchema aSchema = write(theModel, theOptions);
		// An existing PrintStream is written to directly; any other stream is wrapped, and neither
		// is closed here.
		PrintStream aPS = theOutput instanceof PrintStream ? (PrintStream) theOutput : new PrintStream(theOutput);

		aPS.println(GraphQLSchemas.write(aSchema));
	}

	private GraphQLObjectType createObjectType(Type theClass) {
		// Naming goes through the shared typeNames set, so the name matches any
		// GraphQLTypeReference that outputType already created for this class.
		FormattedName aName = formatName(theClass);
		// Every object type starts with the non-null iri field; the @iri directive is attached
		// only when the name fell back to a local name.
		GraphQLObjectType.Builder aType = GraphQLObjectType.newObject()
		                                                   .name(aName.formatted)
		                                                   .withDirectives(aName.createDirectives())
		                                                   .field(GraphQLFieldDefinition.newFieldDefinition()
		                                                                                .name(IRI_FIELD)
		                                                                                .type(nonNull(GraphQLID)));

		// A fresh property-name set per object type, so inherited properties are collected again
		// for each subtype.
		addFields(aType, theClass, Sets.newHashSet());

		GraphQLObjectType aGraphQLType = aType.build();

		return aGraphQLType;
	}

	private void addFields(GraphQLObjectType.Builder theObjectType, Type theType, Set<String> theProperties) {
		// Seeding the used field names with iri keeps a property whose formatted name would be iri
		// from clashing with the built-in field; it gets a suffixed local name such as iri0
		// instead.
		addFields(theObjectType, theType, theProperties, Sets.newHashSet(IRI_FIELD));
	}

	private void addFields(GraphQLObjectType.Builder theObjectType, Type theType, Set<String> theProperties, Set<String> usedNames) {
		// The type's own properties come first, then each super depth-first; properties are
		// deduplicated by source name, so the first occurrence wins and a property repeated on a
		// super is not added twice.
		for (Property aProp : theType.getProperties()) {
			if (theProperties.add(aProp.getName())) {
				addField(theObjectType, aProp, usedNames);
			}
		}

		for (Type aSup : theType.getSupers()) {
			addFields(theObjectType, aSup, theProperties, usedNames);
		}
	}

	private void addField(GraphQLObjectType.Builder theObjectType, Property theProperty, Set<String> theFields) {
		// Field names are unique only within this object type's set, so one property can get the
		// same field name in different types.
		FormattedName aFieldName = formatName(theProperty.getName(), theFields);
		// A property with no range becomes an ID field.
		GraphQLOutputType aRange = theProperty.getRange()
		                                      .map(this::outputType)
		                                      .orElse(GraphQLID);

		// A missing max cardinality counts as 2, so the field becomes a list; only an explicit max
		// of 0 or 1 keeps a single value.
		if (theProperty.getMaxCardinality().orElse(2) > 1) {
			aRange = GraphQLList.list(aRange);
		}

		// A min cardinality of at least 1 wraps the result: min 1 with no max gives [T]!, min 1
		// and max 1 gives T!, no bounds gives [T].
		if (theProperty.getMinCardinality().orElse(0) > 0) {
			aRange = nonNull(aRange);
		}

		theObjectType.field(GraphQLFieldDefinition.newFieldDefinition()
		                                          .name(aFieldName.formatted)
		                                          .withDirectives(aFieldName.createDirectives())
		                                          .type(aRange));
	}

	private FormattedName formatName(Type theType) {
		return formatName(theType.getName(), typeNames);
	}

	/**
	 * Returns a cached result when allowed, else derives a name: first the prefixed qname, then,
	 * if that is empty, taken or not a legal GraphQL name, the sanitized local name with a numeric
	 * suffix until free; the result is reserved in theUsed and cached under the source name,
	 * replacing any earlier entry.
	 */
	private FormattedName formatName(String theName, Set<String> theUsed) {
		FormattedName aResult = formattedNames.get(theName);

		// For the type set the cached name is returned even though it is already in typeNames, so
		// referencing a type before or after creating its object type gives one name; for a field
		// set, add both tests and reserves the cached name, and a name taken in this type is
		// computed afresh.
		if (aResult != null && (theUsed == typeNames || theUsed.add(aResult.formatted))) {
			return aResult;
		}

		boolean aRequiresDirective = false;
		String formattedName = prefixes.qname(theName, false);

		// Only a changed result means a prefix matched; a qname such as ex:Person becomes
		// ex_Person, and one with the empty prefix, :Person, becomes Person.
		if (!theName.equals(formattedName)) {
			if (formattedName.startsWith(":")) {
				formattedName = formattedName.substring(1);
			}
			else {
				formattedName = formattedName.replaceFirst(":", "_");
			}
		}

		// Fallback, e.g. for a full IRI no prefix matched or a taken name: only letters, digits
		// and underscores of the local name are kept and a leading digit gets an underscore, so
		// 3rd-Party becomes _3rdParty.
		if (!isValidName(formattedName, theUsed)) {
			aRequiresDirective = true;
			formattedName = localname().apply(theName);
			formattedName = formattedName.replaceAll("[^_0-9A-Za-z]", "");

			if (!formattedName.isEmpty() && Character.isDigit(formattedName.charAt(0))) {
				formattedName = "_" + formattedName;
			}

			// Fails with IllegalStateException when nothing legal remains, e.g. a local name made
			// only of other characters.
			checkState(isValidName(formattedName, ImmutableSet.of()));

			// Suffixes count from 0: if Person is taken the result is Person0, then Person1, and
			// so on.
			String baseName = formattedName;
			int i = 0;
			while (theUsed.contains(formattedName)) {
				formattedName = baseName + i++;
			}
		}

		// Reserving the name here is what makes later calls with the same set treat it as taken.
		theUsed.add(formattedName);

		aResult = new FormattedName(theName, formattedName, aRequiresDirective);

		formattedNames.put(theName, aResult);

		return aResult;
	}

	private boolean isValidName(String theName, Set<String> theUsed) {
		return !Strings.isEmpty(theName) && !theUsed.contains(theName) && VALID_NAME_PATTERN.matcher(theName)
		                                                                                    .matches();
	}

	private GraphQLOutputType outputType(Type theClass) {
		if (theClass.isDatatype()) {
			return datatype(theClass);
		}
		else if (theClass.getName().equals(Value.lex(OWL.THING))) {
			return GraphQLID;
		}
		else {
			// This may be the first time the class is named; the entry then sits in typeNames and
			// the cache, and createObjectType later reuses it.
			return new GraphQLTypeReference(formatName(theClass).formatted);
		}
	}

	private GraphQLOutputType datatype(Type theDatatype) {
		Datatype dt = Datatype.of(iri(theDatatype.getName()));
		// Unsigned byte and short values fit in Int; the unbounded and 64-bit integer types go to
		// Long; any datatype not listed falls to String.
		switch (dt) {
			case BOOLEAN: {
				return GraphQLBoolean;
			}
			case DOUBLE:
			case FLOAT: {
				return GraphQLFloat;
			}
			case BYTE: {
				return GraphQLByte;
			}
			case SHORT: {
				return GraphQLShort;
			}
			case INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT: {
				return GraphQLInt;
			}
			case INTEGER:
			case LONG:
			case UNSIGNED_LONG:
			case UNSIGNED_INT:
			case POSITIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_POSITIVE_INTEGER: {
				return GraphQLLong;
			}

			// all other datatypes are represented as string types
			default: {
				return GraphQLString;
			}
		}
	}

	private static class FormattedName {
		private final String name;
		private final String formatted;
		private final boolean requiresDirective;

		private FormattedName(String theName, String theFormatted, boolean theRequiresDirective) {
			name = theName;
			formatted = theFormatted;
			requiresDirective = theRequiresDirective;
		}

		private GraphQLDirective[] createDirectives() {
			if (requiresDirective) {
				return new GraphQLDirective[]{createDirective()};
			}
			else {
				return new GraphQLDirective[0];
			}
		}

		/**
		 * The directive's single string argument value holds the untouched source name.
		 */
		private GraphQLDirective createDirective() {
			return GraphQLDirective.newDirective()
			                       .name("iri")
			                       .argument(GraphQLArgument.newArgument()
			                                                .name("value")
			                                                .type(GraphQLString)
			                                                .value(name))
			                       .build();
		}
	}
}
