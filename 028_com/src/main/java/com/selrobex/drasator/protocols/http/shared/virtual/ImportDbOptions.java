/*
 * Adds a named-graph string and a remove-all flag to the update options it extends, and Gson maps
 * the two fields to the JSON keys named_graph and remove_all.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.google.gson.annotations.SerializedName;

import java.util.Properties;

public final class ImportDbOptions extends UpdateOptions {

	@SerializedName("named_graph")
	private String	mNamedGraph		= "";

	@SerializedName("remove_all")
	private boolean	mRemoveAll		= false;

	public ImportDbOptions() {}

	/**
	 * The database, properties and mappings go to the parent constructor first, as Java requires;
	 * a null graph name passed here replaces the empty-string default.
	 */
	public ImportDbOptions(String theDb, Properties theProps, String theMappings, String theNg, boolean theRemoveAll) {
		super(theDb, theProps, theMappings);

		mNamedGraph = theNg;
		mRemoveAll = theRemoveAll;
	}

	public String getNamedGraph() {
		return mNamedGraph;
	}

	public void setNamedGraph(String theNamedGraph) {
		mNamedGraph = theNamedGraph;
	}

	public boolean isRemoveAll() {
		return mRemoveAll;
	}

	public void setRemoveAll(boolean theRemoveAll) {
		mRemoveAll = theRemoveAll;
	}
}
