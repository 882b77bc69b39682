package com.drasator.metrics;

/**
 * Metrics names for kernel/database level stats.
 *
 * All of the naming is to keep metric names short and descriptive.
 *
 * Naming requirements:
 * - all lower case
 * - words separated by periods
 *
 * This is a headless class, only the nested Naming class is used.
 */
public final class KGMetrics {

    /**
     * This provides constant string generators so they can be used statically.
     *
     * For example my module has a database, Aaa, and I want to knw how many
     * Bbb's are in there: <code>setGauge(KGMetrics.Naming.ce("Aaa", "Bbb"), 42);</code>
     *
     * Then the name would be <code>kga.Aaa.ce.Bbb</code>
     */
    public static final class Naming {

        /**
         * Every name starts with this prefix, so per-database names look like "kga.<db>.<metric>".
         */
        private static final String BASE = "kga";

        private static final String SEP = ".";

        public static String base(final String theDb) {
            // For example, base("db1") gives "kga.db1". The database name is inserted as given,
            // with no case or separator changes.
            return BASE + SEP + theDb;
        }

        public static String take(final String theDb) {
            return base(theDb) + ".take";
        }

        public static String lastUpdated() {
            return BASE + SEP + "lastUpdated";
        }

        public static String vgTriples(String theNamespace, String theLocalName) {
            // The namespace and local name are used as given and are not under base(db). For
            // example, ("ns", "person") gives "kga.ns.person.triples".
            return BASE + SEP + theNamespace + SEP + theLocalName + SEP + "triples";
        }

        public static String totalTriples() {
            return BASE + SEP + "totalTriples";
        }

        /**
         * The number of connected nodes for a database; the size of the S index.
         */
        public static String cn(final String theDb) {
            return base(theDb) + ".cn";
        }

        /**
         * The count of a class in a database, ie "how many Foo are there?".
         *
         * The amount of time it takes to compute these is a function of the number of
         * classes in the database so a careful look should be taken at both the method
         * and the impact it has on the database.
         *
         * Queries will be canceled after a time limit.
         *
         * @param theDb database
         * @param theClass the Class name
         * @return the metric name for the count of that class in the db
         */
        public static String ce(final String theDb, final String theClass) {
            // The class name is appended as given, and any dots in it add segments. For example,
            // ce("db1", "sum") gives "kga.db1.ce.sum", the name used for the total over all
            // classes.
            return base(theDb) + ".ce" + SEP + theClass;
        }

        /**
         * Accuracy of reach.
         */
        @Deprecated
        public static String reachAccuracy(final String theDb) {
            return base(theDb) + ".reach.accuracy";
        }

        /**
         * A histogram of execution (aka reach) over the past hour.
         */
        public static String reachMeter(final String theDb) {
            // The registry keeps a Histogram under this name; ReachMeasurer creates it with a one
            // hour sliding window.
            return base(theDb) + ".reach.histogram";
        }

        /**
         * The total reach of the database over the previous hour.
         */
        public static String reachCardinality(final String theDb) {
            return base(theDb) + ".reach.cardinality";
        }

        /**
         * The reach per second over the previous hour.
         */
        public static String reachRate(final String theDb) {
            return base(theDb) + ".reach.rate";
        }
    }
}
