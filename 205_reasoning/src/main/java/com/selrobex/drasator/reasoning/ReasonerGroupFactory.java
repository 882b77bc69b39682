/*
 * Guice assisted-inject factory that builds a ReasonerGroup from the caller's options supplier.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Supplier;

public interface ReasonerGroupFactory {
	public ReasonerGroup create(Supplier<Metadata> theOptions);
}
