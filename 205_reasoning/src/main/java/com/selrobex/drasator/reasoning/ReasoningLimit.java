/*
 * Caps schema size for reasoning. KEY stores a limit in Metadata, and UNLIMITED reports
 * Integer.MAX_VALUE.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;

public interface ReasoningLimit {
	InfoProperty<ReasoningLimit> KEY = MetaProperty.info("reasoning.limit", ReasoningLimit.class).build();

	ReasoningLimit UNLIMITED = new ReasoningLimit() {
		@Override
		public int getSchemaSizeLimit() {
			return Integer.MAX_VALUE;
		}
	};

	int getSchemaSizeLimit();
}
