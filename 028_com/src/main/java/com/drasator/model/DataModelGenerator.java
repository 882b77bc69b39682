package com.drasator.model;

import com.selrobex.common.base.Options;

/**
 * Base interface for data model generators.
 */
public interface DataModelGenerator {

	/**
	 * Generate a new data model.
	 *
	 * @param theOptions generation options
	 */
	default DataModelBuilder generate(Options theOptions) {
		// Starts from an empty builder. To add to an existing model, use the two-argument form.
		return generate(DataModel.builder(), theOptions);
	}

	/**
	 * Generate a new data model by updating the specified {@code DataModelBuilder}.
	 *
	 * @param theOptions generation options
	 */
	DataModelBuilder generate(DataModelBuilder theModel, Options theOptions);

	/**
	 * Returns the type of data model generated
	 */
	DataModelFormat getFormat();
}
