/*
 * Builds one Reasoner from a supplier of metadata options.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Supplier;

public interface ReasonerFactory {

	Reasoner create(Supplier<Metadata> theOptions);

}
