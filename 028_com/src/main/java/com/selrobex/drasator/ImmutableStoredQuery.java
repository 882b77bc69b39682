/*
 * Holds one stored query as an immutable value that can only be created through the nested
 * Builder, whose fields the private constructor reads directly. The builder starts from defaults:
 * database "*", not shared, schema Schemas.NULL and no annotations. Each setter replaces one field
 * and returns the builder for chaining. build() passes the builder to the constructor, which
 * null-checks the required fields, freezes the annotations and then validates the name. Reasoning
 * is not stored; it is derived from whether a schema is set, and equality and hashing use only
 * some of the fields.
 */
package com.selrobex.drasator;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.io.Serializable;
import java.util.Objects;

/**
 * Simple immutable implementation of {@link StoredQuery}. Instances of this class should be constructed
 * by a {@link com.selrobex.drasator.ImmutableStoredQuery.Builder}. <p/> The name of a {@link
 * com.selrobex.drasator.ImmutableStoredQuery} cannot be {@code null} and must pass {@link com.selrobex.drasator.StoredQuery#isValidName(String)}
 *
 */
public final class ImmutableStoredQuery implements Serializable, StoredQuery {

    private final String name;
    private final String description;
    private final String query;
    private final String creator;
    private final String database;
    private final boolean shared;
    private final String schema;
    /**
     * Frozen at construction, so later annotation calls on the same builder do not reach an
     * already built instance.
     */
    private final ImmutableSetMultimap<IRI, Value> annotations;

    private ImmutableStoredQuery(final Builder theBuilder) {
        // Name, database, creator and query must be non-null or construction fails with
        // NullPointerException; description and schema may stay null.
        name = Objects.requireNonNull(theBuilder.name, "Name cannot be null");
        description = theBuilder.description;
        database = Objects.requireNonNull(theBuilder.database, "Database cannot be null");
        creator = Objects.requireNonNull(theBuilder.creator, "Creator cannot be null");
        query = Objects.requireNonNull(theBuilder.query, "Query cannot be null");
        shared = theBuilder.shared;
        schema = theBuilder.schema;
        annotations = theBuilder.annotations.build();

        // Runs after the null checks, so a null name gives NullPointerException, while a non-null
        // name that fails StoredQuery.isValidName gives IllegalArgumentException with the name in
        // the message.
        Preconditions.checkArgument(StoredQuery.isValidName(name), "Invalid name for stored query: %s", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String getCreator() {
        return creator;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    @Override
    public boolean isReasoning() {
        // True whenever a schema string is present, so Builder.reasoning and Builder.schema both
        // act only through the schema field.
        return schema != null;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public ImmutableSetMultimap<IRI, Value> getAnnotations() {
        return annotations;
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        }
        if ((theObj == null) || (getClass() != theObj.getClass())) {
            return false;
        }

        final ImmutableStoredQuery that = (ImmutableStoredQuery) theObj;

        // Compares shared, name, query, creator, description (null-tolerant) and database; schema
        // and annotations take no part in equality.
        if (shared != that.shared) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        if (!query.equals(that.query)) {
            return false;
        }
        if (!creator.equals(that.creator)) {
            return false;
        }
        if (!Objects.equals(description, that.description)) {
            return false;
        }
        return database.equals(that.database);
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, since equal instances always have
        // equal names.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "StoredQuery{" +
               "name='" + name + '\'' +
               ", description='" + description + '\'' +
               ", query='" + query + '\'' +
               ", creator='" + creator + '\'' +
               ", database='" + database + '\'' +
               ", shared=" + shared +
               ", reasoning=" + (schema != null) +
               ", schema=" + schema +
               ", annotations=" + annotations +
               '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String name;

        private String description;

        private String query;

        private String creator;

        /**
         * Used unless database() is called; passing null to database() makes build() fail.
         */
        private String database = "*";

        private boolean shared = false;

        private String schema = Schemas.NULL;

        private ImmutableSetMultimap.Builder<IRI, Value> annotations = ImmutableSetMultimap.builder();

        public Builder name(final String theValue) {
            name = theValue;
            return this;
        }

        public Builder description(final String theValue) {
            description = theValue;
            return this;
        }

        public Builder database(final String theValue) { 
            database = theValue;
            return this;
        }

        public Builder creator(final String theValue) {
            creator = theValue;
            return this;
        }

        public Builder query(final String theValue) {
            query = theValue;
            return this;
        }

        public Builder shared(final boolean theValue) {
            shared = theValue;
            return this;
        }

        public Builder reasoning(final boolean theValue) {
            // Turning reasoning on keeps an already set schema and falls back to "default" only
            // when the schema is null. Turning it off resets the schema to Schemas.NULL, so
            // whichever of schema() and reasoning() is called last decides the result.
            schema = theValue ? MoreObjects.firstNonNull(schema, "default") : Schemas.NULL;
            return this;
        }

        public Builder schema(final String theValue) {
            schema = theValue;
            return this;
        }

        public Builder annotation(final IRI thePredicate, final Value theValue) {
            // The target is a set multimap, so adding the same predicate and value twice keeps a
            // single entry.
            annotations.put(thePredicate, theValue);
            return this;
        }

        public Builder annotations(final Multimap<IRI, Value> theValue) {
            // A null multimap is ignored rather than rejected.
            if (theValue != null) {
                annotations.putAll(theValue);
            }
            return this;
        }

        public ImmutableStoredQuery build() {
            // Each call builds a new instance from the builder's current state, so one builder can
            // produce several queries.
            return new ImmutableStoredQuery(this);
        }
    }
}
