/*
 * Builds a Reasoner from a metadata supplier and a schema path.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.metadata.Metadata;

import java.util.function.Supplier;

public interface ReasonerFactory {

    Reasoner create(Supplier<Metadata> theMetadata, String theSchemaPath);

}
