package com.selrobex.drasator.index;

/**
 * An index element that belongs to a context (named graph). A context of {@link ID#NO_CONTEXT} means the
 * element is in the default graph.
 */
public interface SupportsContext {

	/**
	 * Get the context of this element
	 *
	 * @return the context id, {@link ID#NO_CONTEXT} if the element has no context
	 */
	long getContext();

	/**
	 * Return whether this element has a context, i.e. its context is not {@link ID#NO_CONTEXT}.
	 */
	boolean hasContext();
}
