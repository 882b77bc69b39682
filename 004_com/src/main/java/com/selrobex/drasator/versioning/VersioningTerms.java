package com.selrobex.drasator.versioning;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.UUID;

/**
 * <p>Creates IRIs for the terms used by the versioning system.</p>
 */
public final class VersioningTerms {

	public enum Type {
		VERSION, TAG, ADDITIONS, REMOVALS, UPDATES, USER
	}

	/**
	 * Local name is a random UUID, so each call gives a new IRI.
	 */
	public static IRI unique(Type type) {
		return create(type, UUID.randomUUID().toString());
	}

	public static IRI create(Type type, String localName) {
		// Type name is lowercased, e.g. create(TAG, "v1") gives tag:drasator:api:versioning:tag:v1.
		return Values.iri("tag:drasator:api:versioning:" + type.toString().toLowerCase() + ":" + localName);
	}

	public static IRI fromTx(Type type, UUID theTxId) {
		return create(type, theTxId.toString());
	}
}
