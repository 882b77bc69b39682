package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * A reasoner is used to open a connection only when its getReasoningType equals the requested
 * type.
 */
public interface Reasoner {

	/**
	 * Returns true if configured, the underlying data is consistent.
	 *
	 * @return if the data is consistent.
	 */
	Boolean isConsistent();

	/**
	 * Must match the type it is registered under in its group.
	 */
	ReasoningType getReasoningType();
	/**
	 * Create a {@link ReasonerConnection} for the given index connection.
	 *
	 * @return a reasoner connection.
	 */
	ReasonerConnection openConnection(IndexConnection theIndex) throws ReasoningException;

	/**
	 * The underlying data has changed, any previously gathered data is now invalid.
	 * The next call to an interface method shall drop any precomputed data, or update it, as necessary.
	 */
	void markDirty();

	/**
	 * Close the reasoner.
	 */
	void close();
}
