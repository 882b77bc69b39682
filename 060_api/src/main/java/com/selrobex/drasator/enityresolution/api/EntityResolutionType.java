package com.selrobex.drasator.enityresolution.api;

/**
 * The kind of entity resolution run by {@link EntityResolutionConnection#resolveEntities}: whether the matcher is
 * trained from labelled pairs or finds matches without them. Sent to the server by name.
 */
public enum EntityResolutionType {
	SUPERVISED,
	UNSUPERVISED
}
