package com.drasator.model;

import com.selrobex.common.base.Option;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Set;

public class DataModelGeneratorOptions {
	public static final Option<DataModelFormat> INPUT_FORMAT = Option.create("input.format", DataModelFormat.OWL);

	public static final Option<Boolean> INCLUDE_PROVENANCE_VIRTUAL = Option.create("include.provenance.virtual", false);

	/**
	 * The most statements read from the input graphs (OWL input without reasoning); with more the generation fails.
	 * Below one: no limit.
	 */
	public static final Option<Integer> INPUT_SIZE_LIMIT = Option.create("input.size.limit", -1);

	/**
	 * The graphs the statements are read from (OWL input without reasoning); empty: the graphs of the default schema.
	 */
	public static final Option<Set<IRI>> INPUT_GRAPHS = Option.create("input.graphs", Collections.emptySet());

	/**
	 * This class holds constants only, and the constructor throws even when called reflectively.
	 */
	private DataModelGeneratorOptions() {
		throw new AssertionError();
	}
}
