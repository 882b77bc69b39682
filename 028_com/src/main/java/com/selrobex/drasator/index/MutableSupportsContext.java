package com.selrobex.drasator.index;

/**
 * An index element whose context can be changed in place.
 */
public interface MutableSupportsContext {

	/**
	 * Set the context of this element to {@code theContext}; {@link ID#NO_CONTEXT} for no context.
	 */
	void setContext(long theContext);
}
