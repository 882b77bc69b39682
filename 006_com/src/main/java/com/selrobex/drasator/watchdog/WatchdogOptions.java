/*
 * Declares the read-only metadata properties under which watchdog status is published. CPU, heap
 * and uptime are scalar values, and the per-database figures are a set of entries stored as JSON
 * text.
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

/**
 * Represents the metadata options for the watchdog
 *
 */
@Singleton
public final class WatchdogOptions implements MetaPropertyProvider {
    // TODO: converters, validators
    public static final InfoProperty<Double> DBMS_CPU = (InfoProperty) MetaProperty.info("dbms.cpu", Double.class).readable().build();
    /**
     * Each builder is given the Java type that matches the constant's parameter (Long here), and
     * the raw cast to InfoProperty gives the constant its typed form.
     */
    public static final InfoProperty<Long> DBMS_HEAP_USED = (InfoProperty) MetaProperty.info("dbms.heap.used", Long.class).readable().build();
    public static final InfoProperty<Long> DBMS_HEAP_MAX = (InfoProperty) MetaProperty.info("dbms.heap.max", Long.class).readable().build();
    public static final InfoProperty<Long> DBMS_UPTIME = (InfoProperty) MetaProperty.info("dbms.uptime", Long.class).readable().build();
    /**
     * Defaults to an empty set and is read and written as text through a set codec whose elements
     * are converted by WatchdogDBOptionsIO.
     */
    public static final InfoProperty<Collection<WatchdogDBOptions>> DBMS_DBS = (InfoProperty) MetaProperty.info("dbms.databases", WatchdogDBOptions.class, Collections.EMPTY_SET).textIO(TextIO.forSet(WatchdogDBOptions.class, new WatchdogDBOptionsIO(), false)).readable().build();

    /**
     * Converts one per-database entry to and from JSON. Gson maps its fields by reflection, so
     * renaming a field changes the text form.
     */
    private static class WatchdogDBOptionsIO extends TextIO<WatchdogDBOptions> {
        /**
         * One Gson instance is shared by all conversions, which works because Gson instances are
         * thread-safe.
         */
        private static final Gson mGson = new GsonBuilder().create();

        @Override
        protected String _write(final WatchdogDBOptions theObj) {
            return mGson.toJson(theObj);
        }

        @Override
        protected WatchdogDBOptions _read(final String theValue) {
            return mGson.fromJson(theValue, WatchdogDBOptions.class);
        }
    }
}
