/*
 * Converts a DataModel into a graphql-java schema. The query type gets one field for each type in
 * the model that is neither a datatype nor builtin, and each such field is typed by an object type
 * built from that type's own properties and those of its supertypes. Type and property names are
 * made into valid, unique GraphQL names, first from a prefixed name using the namespaces in the
 * options, otherwise from the local name. When the fallback is taken, an iri directive keeps the
 * full original name. Used names and the name cache are cleared on each write, but the prefix
 * mappings are not.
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
import com.drasator.stark.Values;

import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLFieldDefinition;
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

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLByte;
import static graphql.Scalars.GraphQLFloat;
import static graphql.Scalars.GraphQLID;
import static graphql.Scalars.GraphQLInt;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLShort;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLDirective.newDirective;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLList.list;
import static graphql.schema.GraphQLNonNull.nonNull;
import static graphql.schema.GraphQLObjectType.newObject;

public class GraphQLDataModelWriter implements DataModelWriter {

    /**
     * Used both as the name of the non-null ID field on every object type and as the name of the
     * directive that records an original IRI.
     */
    private static final String IRI_FIELD = "iri";

    /**
     * GraphQL name grammar: a letter or underscore, then letters, digits or underscores;
     * "ex_Person" matches, while "1x" and "a-b" do not.
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("[_A-Za-z][_0-9A-Za-z]*");

    /**
     * Filled from the options on every write and never cleared, so mappings from earlier writes
     * stay in effect.
     */
    private PrefixMapping prefixes = new PrefixMapping();

    /**
     * Formatted object type names already taken in the current write, which keeps type names
     * unique.
     */
    private Set<String> typeNames = Sets.newHashSet();

    /**
     * Maps an original name to its formatted result for both types and properties, so one name
     * keeps the same GraphQL name throughout a write.
     */
    private Map<String, FormattedName> formattedNames = Maps.newHashMap();

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.GRAPHQL;
    }

    public GraphQLSchema write(DataModel model, Options options) {
        options.get(DataModelWriterOptions.NAMESPACES)
               .forEach(ns -> prefixes.setMapping(ns.prefix(), ns.iri()));
        // Without clearing, names from an earlier model would count as taken and pick up numeric
        // suffixes.
        typeNames.clear();
        formattedNames.clear();

        //query type must be defined and explicitly set
        GraphQLObjectType.Builder queryType = newObject().name("QueryType");

        // Datatypes and builtins get no object type of their own; they only appear as field
        // ranges.
        for (Type entity : model.getTypes()) {
            if (!entity.isDatatype() && !entity.isBuiltin()) {
                GraphQLObjectType type = createObjectType(entity);
                if (type != null) {
                    queryType.field(GraphQLFieldDefinition.newFieldDefinition()
                                                          .name(type.getName())
                                                          .type(type));
                }
            }
        }

        return GraphQLSchema.newSchema()
                            .query(queryType)
                            .additionalDirectives(DrasatorDirectives.ALL)
                            .build();
    }

    public void write(OutputStream out, DataModel model, Options options) {
        GraphQLSchema schema = write(model, options);
        // The wrapper is not closed, so the caller's stream stays open.
        PrintStream ps = out instanceof PrintStream ? (PrintStream)out : new PrintStream(out);
        ps.println(GraphQLSchemas.write(schema));
    }

    private GraphQLObjectType createObjectType(Type cls) {
        FormattedName name = formatName(cls);
        GraphQLObjectType.Builder builder = newObject()
                .name(name.formatted)
                .withDirectives(name.createDirectives())
                .field(newFieldDefinition()
                               .name(IRI_FIELD)
                               .type(nonNull(GraphQLID)));
        // Each type starts with an empty set of seen property names, so inherited properties are
        // collected separately for every type.
        addFields(builder, cls, Sets.newHashSet());
        GraphQLObjectType type = builder.build();
        return type;
    }

    private void addFields(GraphQLObjectType.Builder builder, Type cls, Set<String> properties) {
        // Seeding with "iri" stops any property from taking the ID field's name; such a property
        // falls back to its local name, and a local name of "iri" becomes "iri0".
        addFields(builder, cls, properties, Sets.newHashSet(IRI_FIELD));
    }

    /**
     * Adds the type's own properties first, then recurses into the supertypes depth-first. The
     * shared name set means a property found again on a supertype is added only once, taken from
     * the nearest type.
     */
    private void addFields(GraphQLObjectType.Builder builder, Type cls, Set<String> properties, Set<String> usedNames) {
        //get all unique properties
        for (Property prop : cls.getProperties()) {
            if (properties.add(prop.getName())) {
                addField(builder, prop, usedNames);
            }
        }

        //continue through super properties
        for (Type sup : cls.getSupers()) {
            addFields(builder, sup, properties, usedNames);
        }
    }

    private void addField(GraphQLObjectType.Builder builder, Property prop, Set<String> fields) {
        FormattedName fieldName = formatName(prop.getName(), fields);
        // A missing range becomes String, a datatype becomes a scalar, and any other type becomes
        // a reference by its formatted name, resolved when the schema is built.
        GraphQLOutputType range = prop.getRange().map(this::outputType)
                                                 .orElse(GraphQLString);

        // A missing max counts as 2, so an unbounded property becomes a list; only a max of 0 or 1
        // keeps it single.
        if (prop.getMaxCardinality().orElse(2) > 1) {
            range = list(range);
        }

        // Non-null wraps the list, so min 1 with no max gives [T]!.
        if (prop.getMinCardinality().orElse(0) > 0) {
            range = nonNull(range);
        }

        builder.field(newFieldDefinition()
                              .name(fieldName.formatted)
                              .withDirectives(fieldName.createDirectives())
                              .type(range));
    }

    private FormattedName formatName(Type type) {
        return formatName(type.getName(), typeNames);
    }

    /**
     * Returns a cached result as is, without checking it against usedNames.
     */
    private FormattedName formatName(String name, Set<String> usedNames) {
        FormattedName result = formattedNames.get(name);
        if (result != null) {
            return result;
        }

        //try the qname first
        boolean requiresDirective = false;
        // A name with no matching prefix comes back unchanged and is tested as it is.
        String formattedName = prefixes.qname(name, false);
        if (!name.equals(formattedName)) {
            // An empty prefix gives ":Person", which becomes "Person"; "ex:Person" becomes
            // "ex_Person", since only the first colon is replaced.
            if (formattedName.startsWith(":")) {
                formattedName = formattedName.substring(1);
            }
            else {
                formattedName = formattedName.replaceFirst(":", "_");
            }
        }

        if (!isValidName(formattedName, usedNames)) {
            //The prefixed name had additional parts which weren't compatible
            //fall back to using the local name and replace invalid characters
            requiresDirective = true;
            // Takes the local part of the full original name, not of the qname.
            formattedName = NameFormatters.localname().apply(name);
            formattedName = formattedName.replaceAll("[^_0-9A-Za-z]", "");
            // A name that is empty or starts with a digit gets a leading underscore; "3d" becomes
            // "_3d".
            if (formattedName.isEmpty() || Character.isDigit(formattedName.charAt(0))) {
                formattedName = "_" + formattedName;
            }

            // Validity is checked against an empty set here because uniqueness is handled by the
            // suffix loop below.
            Preconditions.checkState(isValidName(formattedName, ImmutableSet.of()));

            //finally if the localname is already in use, append a number
            String baseName = formattedName;
            // Suffixes count from 0: if "Person" is taken, the result is "Person0", then
            // "Person1".
            int i = 0;
            while (usedNames.contains(formattedName)) {
                formattedName = baseName + i;
                ++i;
            }
        }

        // Registering the name in both usedNames and the cache makes later lookups of the same
        // original name return this result.
        usedNames.add(formattedName);
        result = new FormattedName(name, formattedName, requiresDirective);
        formattedNames.put(name, result);
        return result;
    }

    /**
     * Test that the given name is a valid, unique GraphQL name
     */
    private boolean isValidName(String name, Set<String> usedNames) {
        // Strings.isEmpty also treats null as empty.
        return !Strings.isEmpty(name)
               && !usedNames.contains(name)
               && VALID_NAME_PATTERN.matcher(name).matches();
    }

    private GraphQLOutputType outputType(Type type) {
        return type.isDatatype() ? datatype(type) : new GraphQLTypeReference(formatName(type).formatted);
    }

    private GraphQLOutputType datatype(Type type) {
        // Looks up the Datatype by treating the type's name as an IRI; any kind not listed below
        // maps to String.
        Datatype dt = Datatype.of(Values.iri(type.getName()));
        switch(dt) {
            case BOOLEAN:
                return GraphQLBoolean;
            case DOUBLE:
                return GraphQLFloat;
            case FLOAT:
                return GraphQLFloat;
            case BYTE:
                return GraphQLByte;
            case SHORT:
                return GraphQLShort;
            // Unsigned short and unsigned byte share Int with int.
            case UNSIGNED_SHORT:
            case UNSIGNED_BYTE:
            case INT:
                return GraphQLInt;
            // All unbounded and sign-restricted integer kinds, plus unsigned int and unsigned
            // long, map to Long.
            case INTEGER:
            case NON_POSITIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case UNSIGNED_LONG:
            case LONG:
                return GraphQLLong;
            default:
                return GraphQLString;
        }
    }

    /**
     * Pairs an original name with its GraphQL form and records whether that form lost the
     * original, so the IRI must be attached as a directive.
     */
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
         * Returns an empty array when no directive is needed, so withDirectives adds nothing.
         */
        private GraphQLDirective[] createDirectives() {
            if (requiresDirective) {
                return new GraphQLDirective[] { createDirective() };
            }
            return new GraphQLDirective[0];
        }

        private GraphQLDirective createDirective() {
            return newDirective()
                    .name(IRI_FIELD)
                    .argument(newArgument()
                                      .name("value")
                                      .type(GraphQLString)
                                      .value(name))
                    .build();
        }
    }
}
