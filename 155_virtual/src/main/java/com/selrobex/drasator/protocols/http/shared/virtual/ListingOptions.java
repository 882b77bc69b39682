/*
 * Carries a collection of virtual graph names, which Gson maps to the "virtual_graphs" JSON key.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Collections;

public final class ListingOptions extends JsonOptionsObject {

	@SerializedName("virtual_graphs")
	private Collection<String> mVirtualGraphs;
	
	/**
	 * The default is the immutable empty list, so callers must swap in a new collection with
	 * setVirtualGraphs rather than add to this one.
	 */
	public ListingOptions() {
		mVirtualGraphs = Collections.<String>emptyList();
	}
	
	/**
	 * Keeps the caller's collection itself, so later changes to it show up here.
	 */
	public ListingOptions(Collection<String> theVirtualGraphs) {
		mVirtualGraphs = theVirtualGraphs;
	}
	
	public Collection<String> getVirtualGraphs() {
		return mVirtualGraphs;
	}

	public void setVirtualGraphs(Collection<String> theVirtualGraphs) {
		mVirtualGraphs = theVirtualGraphs;
	}
}
