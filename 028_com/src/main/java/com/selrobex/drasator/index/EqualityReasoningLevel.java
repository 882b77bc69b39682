package com.selrobex.drasator.index;

/**
 * The level of owl:sameAs reasoning of a database (option {@code reasoning.sameas}).
 */
public enum EqualityReasoningLevel {
	/**
	 * No owl:sameAs reasoning.
	 */
	OFF,

	/**
	 * The reflexive, symmetric and transitive closure of the owl:sameAs triples in the database is computed.
	 */
	ON,

	/**
	 * owl:sameAs inferences are also computed from schema axioms, such as functional properties.
	 */
	FULL
}
