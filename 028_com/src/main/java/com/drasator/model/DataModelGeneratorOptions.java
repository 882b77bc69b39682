package com.drasator.model;

import com.selrobex.common.base.Option;

public class DataModelGeneratorOptions {
	public static final Option<DataModelFormat> INPUT_FORMAT = Option.create("input.format", DataModelFormat.OWL);

	public static final Option<Boolean> INCLUDE_PROVENANCE_VIRTUAL = Option.create("include.provenance.virtual", false);

	/**
	 * This class holds constants only, and the constructor throws even when called reflectively.
	 */
	private DataModelGeneratorOptions() {
		throw new AssertionError();
	}
}
