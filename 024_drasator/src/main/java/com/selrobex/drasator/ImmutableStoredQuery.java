/*
 * Holds a named stored query: its text, creator, target database, sharing flag, reasoning schema
 * and a set multimap of annotations. An instance is created only through the nested Builder, whose
 * build call hands the builder to the private constructor. That constructor requires a non-null
 * name, database, creator and query, and a name accepted by StoredQuery.isValidName; description
 * and schema may be null. The transient availability flag is cleared by close and reset to true on
 * deserialization. No other field changes after construction, and withName copies every value into
 * a new instance. Equality ignores schema and annotations, and the hash uses the name alone.
 */
package com.selrobex.drasator;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * Implementation of a {@link StoredQuery}
 */
public final class ImmutableStoredQuery implements Serializable, StoredQuery {

	public static final long serialVersionUID = -7529237530863955266L;

	private final String name;

	private final String description;

	private final String query;

	private final String creator;

	private final String database;

	private final boolean shared;

	private final String schema;

	private final ImmutableSetMultimap<IRI, Value> annotations;

	/**
	 * Transient; set by the field initializer on construction and by readObject on
	 * deserialization, so a deserialized instance starts with true.
	 */
	private transient boolean mAvailable = true;

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		mAvailable = true;
	}

	private ImmutableStoredQuery(final Builder builder) {
		name = Objects.requireNonNull(builder.name, "Name cannot be null");
		description = builder.description;
		database = Objects.requireNonNull(builder.database, "Database cannot be null");
		creator = Objects.requireNonNull(builder.creator, "Creator cannot be null");
		query = Objects.requireNonNull(builder.query, "Query cannot be null");
		shared = builder.shared;
		schema = builder.schema;
		// build() on the multimap builder takes a snapshot, so later changes to the Builder do not
		// reach this instance.
		annotations = builder.annotations.build();

		// The name format is checked last; a null name has already failed with
		// NullPointerException above.
		Preconditions.checkArgument(StoredQuery.isValidName(name), "Invalid name for stored query: %s", name);
	}

	@Override
	public void close() {
		mAvailable = false;
	}

	@Override
	public boolean isAvailable() {
		return mAvailable;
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
		// Reasoning is not stored on its own: it follows from whether the schema is null.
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
	public StoredQuery withName(final String name) {
		// Every field, schema and annotations included, is copied into a fresh Builder, so only
		// the name differs; the new name goes through the same null and isValidName checks as any
		// build.
		return builder()
					.name(name)
					.description(description)
					.query(query)
					.creator(creator)
					.database(database)
					.shared(shared)
					.schema(schema)
					.annotations(annotations)
					.build();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Because the class is final, comparing classes gives the same result here as an
		// instanceof test.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final ImmutableStoredQuery that = (ImmutableStoredQuery) obj;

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
		// Hashing only the name stays consistent with equals, since equal objects share a name.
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
		 * Defaults used when the matching setter is never called: database "*", not shared, and
		 * schema Schemas.NULL.
		 */
		private String database = "*";

		private boolean shared = false;

		private String schema = Schemas.NULL;

		private ImmutableSetMultimap.Builder<IRI, Value> annotations = new ImmutableSetMultimap.Builder<>();

		public Builder() {
			// left blank
		}

		/**
		 * Copies every value from an existing query; a null schema is kept as null, and the
		 * annotations go into this builder's empty multimap builder.
		 */
		public Builder(final StoredQuery theStoredQuery) {
			name = theStoredQuery.getName();
			description = theStoredQuery.getDescription();
			query = theStoredQuery.getQuery();
			creator = theStoredQuery.getCreator();
			database = theStoredQuery.getDatabase();
			shared = theStoredQuery.isShared();
			schema = theStoredQuery.getSchema();

			annotations.putAll(theStoredQuery.getAnnotations());
		}

		public Builder name(final String name) {
			this.name = name;
			return this;
		}

		public Builder description(final String description) {
			this.description = description;
			return this;
		}

		public Builder database(final String database) {
			this.database = database;
			return this;
		}

		public Builder creator(final String creator) {
			this.creator = creator;
			return this;
		}

		public Builder query(final String query) {
			this.query = query;
			return this;
		}

		public Builder shared(final boolean shared) {
			this.shared = shared;
			return this;
		}

		public Builder reasoning(final boolean reasoning) {
			// reasoning(true) keeps whatever schema is already set and substitutes "default" only
			// when it is null, as after schema(null) or copying a query with a null schema;
			// reasoning(false) always sets Schemas.NULL.
			this.schema = reasoning ? MoreObjects.firstNonNull(this.schema, "default") : Schemas.NULL;
			return this;
		}

		public Builder schema(final String schema) {
			this.schema = schema;
			return this;
		}

		public Builder annotation(final IRI property, final Value value) {
			// Annotations form a set multimap, so adding the same property and value twice stores
			// the pair only once.
			annotations.put(property, value);
			return this;
		}

		/**
		 * Entries are added to those already present rather than replacing them, and a null
		 * argument is ignored; call clearAnnotations first to replace the set.
		 */
		public Builder annotations(final Multimap<IRI, Value> annotations) {
			if (annotations != null) {
				this.annotations.putAll(annotations);
			}
			return this;
		}

		public Builder clearAnnotations() {
			// A new multimap builder is created because the existing one offers no way to remove
			// entries.
			this.annotations = new ImmutableSetMultimap.Builder<>();
			return this;
		}

		public ImmutableStoredQuery build() {
			// Each call creates a new instance from the current values, so the Builder can be
			// changed and built again.
			return new ImmutableStoredQuery(this);
		}
	}
}
