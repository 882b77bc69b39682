/*
 * Lists six profile values: RDFS, QL, RL, EL, ALL and NONE.
 */
package com.clarkparsia.blackout;

public enum OWLProfile {

	RDFS,
	QL,
	RL,
	EL,
	ALL,
	NONE
}
