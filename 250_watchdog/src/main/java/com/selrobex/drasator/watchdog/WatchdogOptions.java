/*
 * Declares read-only info properties for the whole DBMS: CPU, heap used and max, uptime, and the
 * set of databases. The database set defaults to empty and is converted to and from text by a set
 * TextIO that wraps a Gson-backed element codec, so each element is written as a JSON object with
 * the dotted keys.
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

	public static final InfoProperty<Double> DBMS_CPU = MetaProperty.info(
			"dbms.cpu", Double.class).readable().build();
	public static final InfoProperty<Long> DBMS_HEAP_USED = MetaProperty.info(
			"dbms.heap.used", Long.class).readable().build();
	public static final InfoProperty<Long> DBMS_HEAP_MAX = MetaProperty
			.info("dbms.heap.max", Long.class).readable().build();
	public static final InfoProperty<Long> DBMS_UPTIME = MetaProperty
			.info("dbms.uptime", Long.class).readable().build();
	public static final InfoProperty<Collection<WatchdogDBOptions>> DBMS_DBS = MetaProperty
			.info("dbms.databases", WatchdogDBOptions.class, Collections.EMPTY_SET)
			.textIO(	TextIO.forSet(WatchdogDBOptions.class,
			new WatchdogDBOptionsIO()))
			.readable()
			.build();
	/**
	 * Converts a single element; joining and splitting the set's elements is left to
	 * TextIO.forSet.
	 */
	private static class WatchdogDBOptionsIO extends TextIO<WatchdogDBOptions> {

		/**
		 * Gson instances are thread-safe, so this one static instance serves every call.
		 */
		private static final Gson mGson = new GsonBuilder().create();

		@Override
		protected String _write(WatchdogDBOptions theObj) {
			return mGson.toJson(theObj);
		}

		@Override
		protected WatchdogDBOptions _read(String theValue) {
			// Gson builds the object through the no-argument constructor, so any key missing from
			// the JSON keeps its default of an empty name or zero.
			return mGson.fromJson(theValue, WatchdogDBOptions.class);
		}
	}
}
