/*
 * Turns a data model into a GraphQL schema. `write` builds a root "QueryType" with one field for
 * each type that is neither a datatype nor builtin. `createObjectType` gives each such type a
 * non-null "iri" ID field plus one field per property, gathered from the type and then recursively
 * from its supers. `formatName` turns each model name into a valid, unique GraphQL name. It first
 * tries the namespace prefixes; otherwise it falls back to a cleaned local name that carries an
 * @iri directive holding the original name. The `typeNames` and `formattedNames` state is reset at
 * the start of each `write`, so names are unique within one schema.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.NameFormatters;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.Datatype;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import graphql.Scalars;
import graphql.language.StringValue;
import graphql.schema.GraphQLAppliedDirective;
import graphql.schema.GraphQLAppliedDirectiveArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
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

public class GraphQLDataModelWriter implements DataModelWriter {

    /**
     * Matches a GraphQL name: a letter or underscore, then letters, digits or underscores, so
     * "foo_1" passes and "1foo" or "a-b" do not.
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("[_A-Za-z][_0-9A-Za-z]*");

    /**
     * Filled from the NAMESPACES option in `write` and used by `formatName` to shorten names to
     * prefixed forms; it is not cleared between writes.
     */
    private PrefixMapping prefixes = new PrefixMapping();

    /**
     * Formatted names already taken by object types across the whole schema. It is seeded with the
     * ID scalar's name so no type can be called "ID".
     */
    private Set<String> typeNames = Sets.newHashSet();

    /**
     * Cache from original name to its formatted name. Types and properties share it; a type name
     * is always reused, a field name only while it is free in the passed set.
     */
    private Map<String, FormattedName> formattedNames = Maps.newHashMap();

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.GRAPHQL;
    }

    /**
     * Namespaces must be registered before any type is formatted, and both name sets are reset so
     * names from an earlier call cannot force renames here.
     */
    public GraphQLSchema write(DataModel model, Options options) {

        options.get(DataModelWriterOptions.NAMESPACES).forEach(ns -> prefixes.setMapping(ns.prefix(), ns.iri()));

        typeNames.clear();
        formattedNames.clear();

        // Reserve the ID scalar name; `isValidName` then rejects it for types, sending a type
        // named "ID" to the renaming path.
        typeNames.add(Scalars.GraphQLID.getName());

        GraphQLObjectType.Builder queryType = GraphQLObjectType.newObject().name("QueryType");

        // Datatypes become scalars through `datatype`, and builtin types get no object type or
        // query field.
        for (Type entity : model.getTypes()) {
            if (entity.isDatatype()) {
                continue;
            }
            if (entity.isBuiltin()) {
                continue;
            }

            GraphQLObjectType type = createObjectType(entity);
            if (type != null) {
                // The query field takes the object type's formatted name and returns that type
                // directly.
                queryType.field(GraphQLFieldDefinition.newFieldDefinition().name(type.getName()).type(type));
            }
        }

        // The iri directive is attached to the schema and also registered with the other Drasator
        // directives, so renamed types and fields can carry it.
        return GraphQLSchema.newSchema()
                            .query(queryType)
                            .withSchemaDirective(DrasatorDirectives.SchemaDirectives.IRI)
                            .additionalDirective(DrasatorDirectives.SchemaDirectives.IRI)
                            .additionalDirectives(DrasatorDirectives.ALL)
                            .build();
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        GraphQLSchema schema = write(model, options);
        // An existing `PrintStream` is reused; any other stream is wrapped.
        PrintStream ps = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out);
        ps.println(GraphQLSchemas.write(schema));
    }

    private GraphQLObjectType createObjectType(Type cls) {

        FormattedName name = formatName(cls);

        GraphQLObjectType.Builder builder = GraphQLObjectType.newObject()
                                                             .name(name.formatted)
                                                             .withAppliedDirectives(name.createDirectives())
                                                             .field(GraphQLFieldDefinition
                                                                            .newFieldDefinition()
                                                                            .name("iri")
                                                                            .type(GraphQLNonNull.nonNull(Scalars.GraphQLID)));

        // A fresh property set for each type means the same property can appear as a field on
        // several types.
        addFields(builder, cls, Sets.newHashSet());

        return builder.build();
    }

    private void addFields(GraphQLObjectType.Builder builder, Type cls, Set<String> properties) {
        // "iri" starts out as a used field name because every object type already has that field,
        // so a property whose name formats to "iri" is renamed.
        addFields(builder, cls, properties, Sets.newHashSet("iri"));
    }

    /**
     * `properties` holds original property names already added. A property declared on both a type
     * and its super becomes one field, taken from the first type visited, and the type's own
     * properties are visited before its supers'.
     */
    private void addFields(GraphQLObjectType.Builder builder, Type cls, Set<String> properties, Set<String> usedNames) {

        for (Property prop : cls.getProperties()) {
            if (properties.add(prop.getName())) {
                addField(builder, prop, usedNames);
            }
        }

        for (Type sup : cls.getSupers()) {
            addFields(builder, sup, properties, usedNames);
        }
    }

    private void addField(GraphQLObjectType.Builder builder, Property prop, Set<String> fields) {

        // `fields` holds names used on this object type only, so two types may reuse the same
        // field name.
        FormattedName fieldName = formatName(prop.getName(), fields);

        // A property without a range is typed as ID.
        GraphQLOutputType range = prop.getRange().map(this::outputType).orElse(Scalars.GraphQLID);

        // A missing max cardinality counts as 2, so only a max of 0 or 1 gives a single value.
        // Example: min 1, max absent gives NonNull(List(T)), printed "[T]!".
        if (prop.getMaxCardinality().orElse(2) > 1) {
            range = GraphQLList.list(range);
        }
        if (prop.getMinCardinality().orElse(0) > 0) {
            range = GraphQLNonNull.nonNull(range);
        }

        builder.field(GraphQLFieldDefinition.newFieldDefinition()
                                            .name(fieldName.formatted)
                                            .withAppliedDirectives(fieldName.createDirectives())
                                            .type(range));
    }

    private FormattedName formatName(Type type) {
        // All type names are checked against the schema-wide set, so every reference to a type
        // resolves to the same formatted name.
        return formatName(type.getName(), typeNames);
    }

    private FormattedName formatName(String name, Set<String> usedNames) {

        FormattedName result = formattedNames.get(name);
        // For type lookups, `usedNames` is `typeNames` itself (checked by identity), so a cached
        // type name is returned without a clash check. For fields, `add` both tests the cached
        // name and reserves it.
        if (result != null && (usedNames == typeNames || usedNames.add(result.formatted))) {
            return result;
        }

        boolean requiresDirective = false;

        String formattedName = prefixes.qname(name, false);

        // A name changed by `qname` is rewritten as in the cases below. An unchanged name goes to
        // `isValidName` as it is, which fails for a full IRI because of characters such as ':' or
        // '/'.
        if (!name.equals(formattedName)) {
            // Default (empty) prefix: drop the leading colon
            if (formattedName.startsWith(":")) {
                formattedName = formattedName.substring(1);
            }
            // Otherwise join prefix and local name with _
            else {
                formattedName = formattedName.replaceFirst(":", "_");
            }
        }

        // Names that are invalid or already taken fall back to the local name. They are marked so
        // the original name is kept in an @iri directive.
        if (!isValidName(formattedName, usedNames)) {

            requiresDirective = true;

            formattedName = NameFormatters.localname().apply(name);
            // Drops every character outside the GraphQL name set, e.g. "first-name" becomes
            // "firstname".
            formattedName = formattedName.replaceAll("[^_0-9A-Za-z]", "");
            // A GraphQL name cannot start with a digit or be empty, so "3D" becomes "_3D".
            if (formattedName.isEmpty() || Character.isDigit(formattedName.charAt(0))) {
                formattedName = "_" + formattedName;
            }

            // After the cleanup above, the base name always matches the pattern; only its
            // uniqueness is still open.
            Preconditions.checkState(isValidName(formattedName, ImmutableSet.of()));

            String baseName = formattedName;
            // Numbered suffixes start at 0: if "Person" is taken, it tries "Person0", then
            // "Person1", until one is free.
            int i = 0;
            while (usedNames.contains(formattedName)) {
                formattedName = baseName + i;
                i++;
            }
        }

        usedNames.add(formattedName);

        result = new FormattedName(name, formattedName, requiresDirective);
        // Overwrites any earlier entry for this name, so a field renamed because of a clash
        // replaces the cached name for later lookups.
        formattedNames.put(name, result);

        return result;
    }

    /**
     * True only for a non-empty name that is not in `usedNames` and matches the GraphQL name
     * pattern.
     */
    private boolean isValidName(String name, Set<String> usedNames) {
        return !Strings.isEmpty(name) && !usedNames.contains(name) && VALID_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Datatypes map to scalars and owl:Thing to ID. Other types become a reference by formatted
     * name, which the schema builder resolves against the object types registered under QueryType.
     */
    private GraphQLOutputType outputType(Type type) {

        if (type.isDatatype()) {
            return datatype(type);
        }
        else if (type.getName().equals(Value.lex(OWL.THING))) {
            return Scalars.GraphQLID;
        }
        else {
            return new GraphQLTypeReference(formatName(type).formatted);
        }
    }

    /**
     * Boolean maps to Boolean, the listed integer family to Int, double and float to Float, and
     * any other datatype falls through to String.
     */
    private GraphQLOutputType datatype(Type type) {

        Datatype dt = Datatype.of(Values.iri(type.getName()));

        switch (dt) {
            case BOOLEAN:
                return Scalars.GraphQLBoolean;
            case BYTE:
            case SHORT:
            case UNSIGNED_SHORT:
            case UNSIGNED_BYTE:
            case INT:
            case INTEGER:
            case NON_POSITIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case UNSIGNED_LONG:
            case LONG:
                return Scalars.GraphQLInt;
            case DOUBLE:
            case FLOAT:
                return Scalars.GraphQLFloat;
            default:
                break;
        }

        return Scalars.GraphQLString;
    }

    private static class FormattedName {

        private final String name;
        private final String formatted;
        private final boolean requiresDirective;

        private FormattedName(String name, String formatted, boolean requiresDirective) {
            this.name = name;
            this.formatted = formatted;
            this.requiresDirective = requiresDirective;
        }

        /**
         * An empty array lets `withAppliedDirectives` add nothing for names that keep their
         * prefixed form.
         */
        private GraphQLAppliedDirective[] createDirectives() {
            if (requiresDirective) {
                return new GraphQLAppliedDirective[]{createDirective()};
            }
            else {
                return new GraphQLAppliedDirective[0];
            }
        }

        private GraphQLAppliedDirective createDirective() {
            return GraphQLAppliedDirective.newDirective().name(DrasatorDirectives.SchemaDirectives.IRI.getName()).argument(GraphQLAppliedDirectiveArgument
                                                                                               .newArgument()
                                                                                               .name("value")
                                                                                               .type(Scalars.GraphQLString)
                                                                                               .valueLiteral(new StringValue(
                                                                                                       name))
                                                                                               .build())
                                          .build();
        }
    }
}
