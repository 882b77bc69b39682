/*
 * Carries the outcome of setting a graph store entry: whether a graph was created and which named
 * graph was affected. Both values are fixed once in the constructor. It extends JsonOptionsObject
 * and is usable as a GraphStoreResult.
 */
package com.selrobex.drasator.protocols.http.server.api;

import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;

public final class SetGraphStoreResult extends JsonOptionsObject implements GraphStoreResult {

	private final boolean mCreated;
	private final String mNamedGraph;
	/**
	 * theNamedGraph is stored as given, with no null check.
	 */
	public SetGraphStoreResult(boolean theCreated, String theNamedGraph) {
		mCreated = theCreated;
		mNamedGraph = theNamedGraph;
	}
	public boolean isCreated() {
		return mCreated;
	}
	public String getNamedGraph() {
		return mNamedGraph;
	}
}
