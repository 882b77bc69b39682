package com.selrobex.drasator;

import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public interface StoredQuery {

    String PATH_SEPARATOR = "/";
    /**
     * Default number of result items published per trigger run.
     */
    int DEFAULT_TRIGGER_LIMIT      = 1_000;
    /**
     * Constant used to indicate that the stored query should be used with all databases.
     */
    String ALL_DATABASES = "*";

    /**
     * The name of the stored query
     */
    String getName();

    /**
     * The path of the query. The query's name is not in the path.
     */
    default List<String> getPath() {
        return List.of();
    }

    /**
     * A description of the stored query
     */
    String getDescription();

    /**
     * The code of the stored query
     */
    String getQuery();

    /**
     * The user who created (stored) the query.
     */
    String getCreator();

    /**
     * The database this query applies to or {@link #ALL_DATABASES} if available for all databases.
     */
    String getDatabase();

    /**
     * Is the query shared to other databases or not.
     */
    boolean isShared();

    /**
     * whether the query should reasoned over
     */
    boolean isReasoning();

    /**
     * whether a stored query should be run on a schedule
     */
    boolean isTrigger();

    /**
     * Number of items from the query result to publish in the stored query message.
     */
    int getTriggerLimit();

    /**
     * Granularity for scheduled queries
     */
    int getTriggerSchedule();

    /*
     * How long to wait for a job before considering it a failed job
     */
    int getTriggerTimeout();

    /**
     * The schema to be used when reasoning.
     */
    String getSchema();

    /**
     * Returns the annotations for a stored query
     */
    Multimap<IRI, Value> getAnnotations();

    /**
     * Close all open resources.
     */
    void close();

    /**
     * Is the stored query available or not.
     */
    boolean isAvailable();


    /**
     * Get the metadata associated with the stored query's trigger status
     *
     * @return the status of the stored query's trigger status
     */
    @Nullable
    TriggerStatus getTriggerStatus();

    /**
     * Set the trigger status metadata associated with the query
     *
     * @param theStatus the status of the query
     * @see #getTriggerStatus()
     */
    void setTriggerStatus(TriggerStatus theStatus);

    /**
     * Must start with an ASCII letter. After that, letters, digits, '_', '-' and '/' are allowed,
     * so a full path like "a/b" passes.
     */
    Pattern VALID_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_/-]*");

    static boolean isValidName(String theName) {
        return VALID_NAME_PATTERN.matcher(theName).matches();
    }

    static String getFullPath(final StoredQuery theQuery) {
        final List<String> aPath = theQuery.getPath();
        // Path ["a","b"] with name "q" gives "a/b/q"; an empty path gives just "q".
        return aPath.isEmpty() ? theQuery.getName() : String.join("/", aPath) + "/" + theQuery.getName();
    }

    /**
     * Returns each prefix of the path: ["a","b","c"] gives ["a","a/b","a/b/c"], and no components
     * gives an empty list.
     */
    static List<String> subPaths (List<String> theComponents) {
        final List<String> aList = new ArrayList<>();
        final StringBuilder aSB = new StringBuilder();
        for (String aC : theComponents) {
            if (aSB.length() > 0) {
                aSB.append(PATH_SEPARATOR);
            }
            aSB.append(aC);
            aList.add(aSB.toString());
        }
        return aList;
    }

    /**
     * Return a builder prepopulated with the data from this stored query.
     */
    Builder toBuilder();

    /**
     * Return the payload type for the trigger.
     */
    TriggerPayloadType getTriggerPayloadType();

    default StoredQuery withName(String theNewName) {
        return toBuilder().name(theNewName).build();
    }

    default StoredQuery withPath(List<String> theNewPath) {
        return toBuilder().path(theNewPath).build();
    }

    default StoredQuery withFullPath(String theFullPath) {
        // split drops trailing empty strings, so "a/b/q" gives ["a","b","q"], while an input made
        // only of slashes gives an empty list.
        final List<String> aComponents = List.of(theFullPath.split(PATH_SEPARATOR));
        if (aComponents.isEmpty()) {
            // Reached only when split yields nothing; the whole input then becomes the name.
            return toBuilder().name(theFullPath).build();
        } else {
            // The last component becomes the name, and the rest becomes the path.
            return toBuilder().name(aComponents.get(aComponents.size() - 1)).path(aComponents.subList(0, aComponents.size() -1)).build();
        }
    }

    interface Builder {

        Builder name(String theName);

        Builder path(final List<String> thePath);

        Builder description(String theDescription);

        Builder query(String theQuery);

        Builder creator(String theCreator);

        Builder database(String theDatabase);

        Builder shared(boolean theShared);

        Builder reasoning(boolean theReasoning);

        Builder schema(String theSchema);

        Builder annotations(Multimap<IRI, Value> theAnnotations);

        Builder trigger(boolean theTrigger);

        Builder triggerLimit(int theTriggerLimit);

        Builder triggerSchedule(int theTriggerSchedule);

        Builder triggerTimeout(int theTimeout);

        Builder triggerLastRun(long theLastTriggerRun);

        Builder triggerLastChange(long theLastTriggerRun);

        Builder triggerErrorMessage(String theError);

        Builder triggerPayloadType(TriggerPayloadType thePayloadType);

        StoredQuery build();



    }

    /**
     * @see StoredQuery#getTriggerPayloadType()
     */
    enum TriggerPayloadType {
        None, Full, Delta
    }

    /**
     * A simple container for the metadata associated with the status of a stored query's trigger run.
     */
    class TriggerStatus {
        public final long lastRunTime;
        public final long nextRunTime;
        public final long lastChangeTime;
        public final String errorMessage;

        public TriggerStatus(long lastRunTime, long nextRunTime, long lastChangeTime, String errorMessage) {
            this.lastRunTime = lastRunTime;
            this.nextRunTime = nextRunTime;
            this.lastChangeTime = lastChangeTime;
            this.errorMessage = errorMessage;
        }

        /**
         * Takes new run times but carries lastChangeTime and errorMessage over from old. A null
         * old gives 0 and null.
         */
        public TriggerStatus(long lastRunTime, long theNextRunTime, TriggerStatus old) {
            this.lastRunTime = lastRunTime;
            this.nextRunTime = theNextRunTime;
            this.lastChangeTime = old != null? old.lastChangeTime : 0;
            this.errorMessage = old != null? old.errorMessage : null;
        }
    }
}
