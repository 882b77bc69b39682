package com.selrobex.common.openrdf.util;

import org.openrdf.model.ValueFactory;

/**
 * A {@link GraphBuilder} whose result is read as a {@link org.openrdf.model.Model} with {@link #model()}.
 */
public class ModelBuilder extends GraphBuilder {

	public ModelBuilder() {
		super();
	}

	public ModelBuilder(final ValueFactory theValueFactory) {
		super(theValueFactory);
	}
}
