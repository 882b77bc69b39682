package com.selrobex.drasator.reasoning.api;

import com.google.common.base.Enums;
import com.google.common.base.Optional;

import java.util.Arrays;

/**
 * <p>The type of reasoning that is supported</p>
 *
 */
public enum ReasoningType {

	/**
	 * Indicates to use no reasoning
	 */
	NONE {
		@Override
		public boolean isSchemaReasoning() {
			return false;
		}
	},
	/**
	 * Indicates to use only owl:sameAs reasoning (the equality index), no schema reasoning
	 */
	SAMEAS {
		@Override
		public boolean isSchemaReasoning() {
			return false;
		}
	},
	/**
	 * Indicates to use the RDFS profile
	 */
	RDFS,
	/**
	 * Indicates to use the QL profile
	 */
	QL,
	/**
	 * Indicates to use the EL profile
	 */
	EL,
	/**
	 * Indicates to use the RL profile
	 */
	RL,
	/**
	 * Indicates to use the DL profile
	 */
	DL,
	/**
	 * Indicates to use the SL profile
	 */
	SL;

	/**
	 * Whether this reasoning uses the schema (every type but NONE and SAMEAS).
	 */
	public boolean isSchemaReasoning() {
		return true;
	}

	/**
	 * Return a string of all of the types.
	 *
	 * @return	a string of the reasoning types
	 */
	public static String labels() {
		// Arrays.toString yields "[NONE, RDFS, QL, EL, RL, DL, SL]"; the brackets are then cut
		// off.
		String aResult = Arrays.toString(values());

		// Leaves "NONE, RDFS, QL, EL, RL, DL, SL".
		return aResult.substring(1, aResult.length() - 1);
	}


	/**
	 * Return the type based on a string.  If the provided label is null then {@link #NONE} is returned.
	 *
	 * @param theType		the label
	 * @return			the value or absent if there is no corresponding value for the name
	 */
	public static Optional<ReasoningType> getReasoningType(final String theType) {
		// A null label means no reasoning rather than absent.
		if (theType == null) {
			return Optional.of(ReasoningType.NONE);
		}
		
		// Upper-casing makes the match case-insensitive, so "rl" gives RL. Unknown labels give
		// absent.
		return Enums.getIfPresent(ReasoningType.class, theType.toUpperCase());
	}
}
