/*
 * Pairs a non-null resource with a non-null list of statement sources, held in final fields, with
 * equality and hashing over both.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.common.rdf.StatementSource;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

import org.openrdf.model.Resource;

/**
 * 
 * Util class for managing the list of graphs and resource.
 * 
 */
public final class ResourceAndGraphList {
	private final Resource mResource;
	private final List<StatementSource> mGraphList;

	/**
	 * Sole Constructor
	 * @param theResource the resource
	 * @param theGraphList the list of graphs
	 */
	public ResourceAndGraphList(final Resource theResource, final List<StatementSource> theGraphList) {
		mResource = Preconditions.checkNotNull(theResource);
		// The list is stored as given, not copied, so any later change the caller makes to it
		// shows through getGraphList, equals and hashCode.
		mGraphList = Preconditions.checkNotNull(theGraphList);
	}

	/**
	 * @return the graphList
	 */
	public List<StatementSource> getGraphList() {
		return mGraphList;
	}

	/**
	 * @return the resource
	 */
	public Resource getResource() {
		return mResource;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof ResourceAndGraphList) {
			ResourceAndGraphList aObj = (ResourceAndGraphList) theObj;
			// Both fields are non-null after construction, so they are dereferenced without
			// checks, and list equality depends on element order.
			return mResource.equals(aObj.mResource) && mGraphList.equals(aObj.mGraphList);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal objects always get equal
		// hashes. Argument order only changes the number.
		return Objects.hashCode(mGraphList, mResource);
	}

	@Override
	public String toString() {
		return String.format("ResourceAndGraphList(%s, %s)", mResource.stringValue(), mGraphList.toString());
	}
}
