/*
 * Declares the watchdog's server-level info properties for the metadata layer: CPU, heap and
 * non-heap memory figures, uptime, and a collection of per-database statistics. Each constant is
 * built once from a key and a value type through MetaProperty.info(...).build(). The databases
 * property defaults to an empty set and gets a TextIO that uses TextIO.forSet with a nested
 * converter, which turns each WatchdogDBOptions into a Gson JSON string and back. The class is
 * bound as a Guice singleton but holds no instance state.
 */
package com.selrobex.drasator.watchdog;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;

@Singleton
public final class WatchdogOptions implements MetaPropertyProvider {

    /**
     * The dotted string is the key the property is known by; the generic type must match the class
     * passed.
     */
    public static final InfoProperty<Double> DBMS_CPU = MetaProperty.info("dbms.cpu", Double.class).build();
    public static final InfoProperty<Long> DBMS_HEAP_USED = MetaProperty.info("dbms.heap.used", Long.class).build();
    public static final InfoProperty<Long> DBMS_HEAP_MAX = MetaProperty.info("dbms.heap.max", Long.class).build();
    public static final InfoProperty<Long> DBMS_HEAP_ALLOCATED = MetaProperty.info("dbms.heap.allocated", Long.class).build();
    public static final InfoProperty<Long> DBMS_NON_HEAP_USED = MetaProperty.info("dbms.nonheap.used", Long.class).build();
    public static final InfoProperty<Long> DBMS_NON_HEAP_MAX = MetaProperty.info("dbms.nonheap.max", Long.class).build();
    public static final InfoProperty<Long> DBMS_NON_HEAP_ALLOCATED = MetaProperty.info("dbms.nonheap.allocated", Long.class).build();
    public static final InfoProperty<Long> DBMS_UPTIME = MetaProperty.info("dbms.uptime", Long.class).build();

    /**
     * An empty immutable set is the default, so an unset property yields no databases rather than
     * null.
     */
    public static final InfoProperty<Collection<WatchdogDBOptions>> DBMS_DBS = MetaProperty.info("dbms.databases", WatchdogDBOptions.class, Collections.<WatchdogDBOptions>emptySet())
                                                                         .textIO(TextIO.forSet(WatchdogDBOptions.class, new WatchdogDBOptionsIO(), false))
            .build();

    private static class WatchdogDBOptionsIO extends TextIO<WatchdogDBOptions> {
        /**
         * Gson instances are thread-safe, so one static instance serves every read and write.
         */
        private static final Gson mGson = new GsonBuilder().create();

        @Override
        protected String _write(WatchdogDBOptions theObj) {
            // Produces a JSON object keyed by the @SerializedName names, e.g.
            // {"name":"db1","connections.open":3,...}; Gson skips null fields by default.
            return mGson.toJson(theObj);
        }

        @Override
        protected WatchdogDBOptions _read(String theValue) {
            // Keys missing from the text keep the values set by the no-arg constructor, which Gson
            // calls before filling fields.
            return mGson.fromJson(theValue, WatchdogDBOptions.class);
        }
    }
}
