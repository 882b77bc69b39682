package com.selrobex.drasator.index;

/**
 * The mutable version of {@link ContextCount}.
 */
public interface MutableContextCount extends ContextCount, MutableSupportsContext {

	void setCount(long theCount);
}
