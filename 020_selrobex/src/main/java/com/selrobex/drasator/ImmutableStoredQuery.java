/*
 * Holds a named stored query with its database, creator, sharing flag, reasoning schema,
 * annotations and trigger settings, created only through the nested Builder. Builder.build passes
 * the builder to the private constructor. The constructor copies the builder's fields, rejects
 * nulls for name, path, database, creator and query, validates the name, and forbids a trigger on
 * the wildcard database. Each instance also carries two transient mutable parts: an availability
 * flag that close clears, and an atomic trigger status. The static helpers and deserialization all
 * rebuild through toBuilder and build, so the constructor checks run again each time.
 */
package com.selrobex.drasator;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import org.apache.logging.log4j.util.Strings;

public final class ImmutableStoredQuery implements Serializable, StoredQuery {
    private static final long serialVersionUID = -7529237530863955266L;

    private final String id;
    private final String name;
    private final List<String> path;
    private final String description;
    private final String query;
    private final String creator;
    private final String database;
    private final boolean shared;
    private final String schema;
    private final ImmutableSetMultimap<IRI, Value> annotations;
    private final int triggerLimit;
    private final int triggerSchedule;
    private final int triggerTimeout;
    private final TriggerPayloadType triggerPayloadType;

    /**
     * A transient field to indicate whether or not this query remains available for reuse.
     */
    private transient boolean mAvailable = true;

    /**
     * A thread-safe mutable reference to indicate the status of this stored query assumed to be a trigger.
     */
    private final transient AtomicReference<TriggerStatus> mStatus = new AtomicReference<>();


    private ImmutableStoredQuery(final ImmutableStoredQuery.Builder builder) {
        name = Objects.requireNonNull(builder.name, "Name cannot be null");
        path = Objects.requireNonNull(builder.path, "Path cannot be null");
        id = builder.id;
        description = builder.description;
        database = Objects.requireNonNull(builder.database, "Database cannot be null");
        creator = Objects.requireNonNull(builder.creator, "Creator cannot be null");
        query = Objects.requireNonNull(builder.query, "Query cannot be null");
        shared = builder.shared;
        schema = builder.schema;
        // Builds an immutable multimap from the builder's current entries. Later changes to the
        // builder do not reach this instance.
        annotations = builder.annotations.build();
        triggerLimit = builder.triggerLimit;
        triggerSchedule = builder.triggerSchedule;
        triggerTimeout = builder.triggerTimeout;
        triggerPayloadType = builder.triggerPayloadType;

        // A status is created only if one of the builder's status setters was called. Otherwise
        // getTriggerStatus returns null until setTriggerStatus is used. Any status value that was
        // not set stays 0 or null.
        if (builder.hasTriggerStatus) {
            mStatus.set(new TriggerStatus(builder.triggerLastRun, builder.triggerNextRun, builder.triggerLastChange, builder.triggerErrorMessage));
        }

        // These checks run after every field is assigned, because isTrigger reads triggerSchedule.
        // For example, schedule 60 with database "*" fails, while schedule 0 with "*" passes.
        // Since the builder's default database is "*", a trigger must name its database
        // explicitly.
        Preconditions.checkArgument(StoredQuery.isValidName(name), "Invalid name for stored query: %s", name);
        Preconditions.checkArgument(!isTrigger() || !Objects.equals("*", database), "A trigger must be defined with a database");
    }

    @Override
    public void close() {
        // Only flips the availability flag. No other state changes, and the query can still be
        // read afterwards.
        mAvailable = false;
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    @Nullable
    public TriggerStatus getTriggerStatus() {
        // Null when no status was supplied at build time and none has been set since.
        return mStatus.get();
    }
    @Override
    public void setTriggerStatus(final TriggerStatus status) {
        mStatus.set(status);
    }

    /**
     * Default deserialization skips the field initializers, so mAvailable would be false and
     * mStatus null. Rebuilding through the builder gives a fresh instance with both initialized
     * and revalidated. toBuilder carries no trigger status, so the restored instance starts with
     * none.
     */
    private Object readResolve() {
        return toBuilder().build();
    }

    @Override
    public TriggerPayloadType getTriggerPayloadType() {
        return triggerPayloadType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    public String getId() {
        return id;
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
        return schema != null;
    }

    @Override
    public boolean isTrigger() {
        // Whether the query is a trigger depends only on a positive schedule. The trigger limit
        // plays no part.
        return getTriggerSchedule() > 0;
    }

    @Override
    public int getTriggerLimit() {
        return triggerLimit;
    }

    @Override
    public int getTriggerSchedule() {
        return triggerSchedule;
    }

    @Override
    public int getTriggerTimeout() {
        return triggerTimeout;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public ImmutableSetMultimap<IRI, Value> getAnnotations() {
        return annotations;
    }

    /**
     * Only ImmutableStoredQuery can be rebuilt. The copy gets a fresh availability flag and no
     * trigger status, because toBuilder copies neither.
     */
    public static ImmutableStoredQuery withId(final StoredQuery theQuery, final String theId) {
        if (theQuery instanceof ImmutableStoredQuery immutableQuery) {
            return immutableQuery.toBuilder().id(theId).build();
        }

        throw new IllegalArgumentException("Cannot assign id to stored query with an unexpected type: " + theQuery.getClass());
    }

    /**
     * Ensure the given immutable query has a (non-empty) identifier; either this is the case on input or
     * an identifier will be assigned.
     */
    public static ImmutableStoredQuery ensureId(final StoredQuery theQuery) {
        if (theQuery instanceof ImmutableStoredQuery immutableQuery) {
            // The log4j check treats both null and "" as missing, and either gets a random UUID
            // string. An instance that already has an id is returned as is, not copied.
            if (Strings.isEmpty(immutableQuery.getId())) {
                return immutableQuery.toBuilder().id(UUID.randomUUID().toString()).build();
            }
            return immutableQuery;
        }

        throw new IllegalArgumentException("Cannot assign id to stored query with an unexpected type: " + theQuery.getClass());
    }

    /**
     * Assign a random identifier for the given immutable query.
     */
    public static ImmutableStoredQuery assignRandomId(final StoredQuery theQuery) {
        if (theQuery instanceof ImmutableStoredQuery immutableQuery) {
            // Always replaces any existing id, unlike ensureId.
            return immutableQuery.toBuilder().id(UUID.randomUUID().toString()).build();
        }

        throw new IllegalArgumentException("Cannot assign id to stored query with an unexpected type: " + theQuery.getClass());
    }

    public static ImmutableStoredQuery preserveId(final StoredQuery theQuery, final UnaryOperator<StoredQuery> theFunction) {
        if (theQuery instanceof ImmutableStoredQuery immutableQuery) {
            // The id is captured before the function runs, because the function's result may lose
            // it. For example, a copy made with Builder(StoredQuery) starts with id "". The result
            // must be an ImmutableStoredQuery, or the cast throws ClassCastException.
            final String id = immutableQuery.getId();
            final ImmutableStoredQuery result = (ImmutableStoredQuery) theFunction.apply(immutableQuery);
            return result.toBuilder().id(id).build();
        }
        else {
            throw new IllegalArgumentException("Cannot preserve id in stored query with an unexpected type: " + theQuery.getClass());
        }
    }

    @Override
    public ImmutableStoredQuery.Builder toBuilder() {
        // Copies every persistent field but none of the trigger status values. Annotations are
        // added with putAll onto the new builder's empty multimap.
        return builder()
            .id(id)
            .name(name)
            .path(path)
            .description(description)
            .query(query)
            .creator(creator)
            .database(database)
            .shared(shared)
            .schema(schema)
            .annotations(annotations)
            .triggerLimit(triggerLimit)
            .triggerSchedule(triggerSchedule)
            .triggerTimeout(triggerTimeout)
            .triggerPayloadType(triggerPayloadType);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact same class, so subclasses never compare equal. id, schema,
        // annotations, trigger timeout and payload type are not compared, so two queries differing
        // only in id are equal. hashCode uses only name, which equals does compare, so equal
        // objects share a hash.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final ImmutableStoredQuery that = ((ImmutableStoredQuery) obj);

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
        if (!Objects.equals(database, that.database)) {
            return false;
        }
        if (!Objects.equals(path, that.path)) {
            return false;
        }
        if (triggerLimit != that.triggerLimit) {
            return false;
        }
        return triggerSchedule == that.triggerSchedule;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // The path is joined with "/", for example ["a","b"] becomes 'a/b'. The id and trigger
        // settings are not shown.
        return "StoredQuery{" +
            "name='" + name + '\'' +
            ", path='" + String.join("/", path) + '\'' +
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

    public static ImmutableStoredQuery.Builder builder() {
        return new ImmutableStoredQuery.Builder();
    }

    /**
     * Mutable and not thread-safe. Each build call creates a new instance from the fields set so
     * far.
     */
    public static class Builder implements StoredQuery.Builder {
        /**
         * The defaults describe a non-trigger query: empty id, wildcard database, not shared, and
         * all trigger numbers zero. name, query and creator have no default, so build fails until
         * they are set.
         */
        private String id = "";
        private String name;
        private String description;
        private String query;
        private String creator;
        private String database = "*";
        private boolean shared = false;
        private String schema = Schemas.NULL;
        private ImmutableSetMultimap.Builder<IRI, Value> annotations = ImmutableSetMultimap.builder();
        private List<String> path = List.of();
        private int triggerLimit = 0;
        private int triggerSchedule = 0;
        private int triggerTimeout = 0;
        private TriggerPayloadType triggerPayloadType = TriggerPayloadType.None;
        private boolean hasTriggerStatus = false;
        private long triggerLastRun = 0;
        private long triggerNextRun = 0;
        private long triggerLastChange = 0;
        private String triggerErrorMessage = null;

        public Builder() { }

        /**
         * Starts with an empty id even when the source has one, and does not copy the source's
         * trigger status.
         */
        public Builder(final StoredQuery theStoredQuery) {
            id = "";
            name = theStoredQuery.getName();
            path = theStoredQuery.getPath();
            description = theStoredQuery.getDescription();
            query = theStoredQuery.getQuery();
            creator = theStoredQuery.getCreator();
            database = theStoredQuery.getDatabase();
            shared = theStoredQuery.isShared();
            schema = theStoredQuery.getSchema();
            annotations.putAll(theStoredQuery.getAnnotations());
            triggerLimit = theStoredQuery.getTriggerLimit();
            triggerSchedule = theStoredQuery.getTriggerSchedule();
            triggerTimeout = theStoredQuery.getTriggerTimeout();
            triggerPayloadType = theStoredQuery.getTriggerPayloadType();
        }

        public ImmutableStoredQuery.Builder id(final String id) {
            this.id = id;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder name(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder path(final List<String> path) {
            this.path = path;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder description(final String description) {
            this.description = description;
            return this;
        }

        @Override
        public Builder database(final String database) {
            this.database = database;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder creator(final String creator) {
            this.creator = creator;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder query(final String query) {
            this.query = query;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder shared(final boolean shared) {
            this.shared = shared;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder reasoning(final boolean reasoning) {
            // reasoning(true) keeps a schema that is already non-null and otherwise uses
            // "default". For example, after schema("s"), reasoning(true) leaves "s".
            // reasoning(false) resets the schema to Schemas.NULL.
            this.schema = reasoning ? MoreObjects.firstNonNull(schema, "default") : Schemas.NULL;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder schema(final String schema) {
            this.schema = schema;
            return this;
        }

        public ImmutableStoredQuery.Builder annotation(final IRI property, final Value value) {
            annotations.put(property, value);
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder annotations(final Multimap<IRI, Value> annotations) {
            // Entries are added to those already present rather than replacing them, and null is
            // ignored. Call clearAnnotations first to replace them.
            if (annotations != null) {
                this.annotations.putAll(annotations);
            }
            return this;
        }

        public ImmutableStoredQuery.Builder clearAnnotations() {
            // Replaces the underlying builder, dropping every annotation added so far.
            this.annotations = ImmutableSetMultimap.builder();
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder trigger(final boolean isTrigger) {
            // trigger(true) raises a limit of zero or less to 1000 and keeps a positive one, such
            // as 50. trigger(false) zeroes the limit. The schedule, which decides isTrigger, is
            // left unchanged.
            if (isTrigger && triggerLimit <= 0) {
                triggerLimit = 1000;
            }
            else if (!isTrigger) {
                triggerLimit = 0;
            }
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerLimit(final int triggerLimit) {
            this.triggerLimit = triggerLimit;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerSchedule(final int triggerFrequency) {
            this.triggerSchedule = triggerFrequency;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerTimeout(final int triggerTimeout) {
            this.triggerTimeout = triggerTimeout;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerPayloadType(final TriggerPayloadType payloadType) {
            this.triggerPayloadType = payloadType;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerLastRun(final long lastRun) {
            // Each status setter marks that a status exists, so the constructor creates a
            // TriggerStatus from all four values, using 0 or null for those not set.
            hasTriggerStatus = true;
            this.triggerLastRun = lastRun;
            return this;
        }

        public ImmutableStoredQuery.Builder triggerNextRun(final long lastRun) {
            hasTriggerStatus = true;
            this.triggerNextRun = lastRun;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerLastChange(final long lastChange) {
            hasTriggerStatus = true;
            this.triggerLastChange = lastChange;
            return this;
        }

        @Override
        public ImmutableStoredQuery.Builder triggerErrorMessage(final String errorMessage) {
            hasTriggerStatus = true;
            this.triggerErrorMessage = errorMessage;
            return this;
        }

        @Override
        public ImmutableStoredQuery build() { return new ImmutableStoredQuery(this); }
    }
}
