/*
 * Declares named options with their starting values, as shared public constants: five Boolean
 * switches and two string lists that start empty.
 */
package com.selrobex.drasator.metrics;

import com.selrobex.common.base.Option;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public class MetricOptions {

	public static final Option<Boolean> DATABASES = Option.create("databases", true);

	public static final Option<Boolean> THREADS = Option.create("threads", false);

	public static final Option<Boolean> LOCKS = Option.create("locks", true);

	public static final Option<Boolean> SAMPLES = Option.create("samples", false);

	public static final Option<Boolean> PRETTY = Option.create("pretty", false);

	public static final Option<List<String>> INCLUDE = Option.create("include", Lists.<String>newArrayList());

	public static final Option<List<String>> EXCLUDE = Option.create("exclude", Lists.<String>newArrayList());

	/**
	 * ALL holds only the five Boolean options, in declaration order. INCLUDE and EXCLUDE cannot
	 * join it because the set's element type is Option<Boolean>, so code that walks ALL never sees
	 * the two lists.
	 */
	public static final ImmutableSet<Option<Boolean>> ALL = ImmutableSet.of(DATABASES, THREADS, LOCKS, SAMPLES, PRETTY);
}
