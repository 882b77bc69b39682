/*
 * Pairs one RDF resource with a list of statement sources as a value object whose equality and
 * hash cover both parts.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.common.rdf.StatementSource;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

import org.openrdf.model.Resource;

public final class ResourceAndGraphList {
	private final Resource mResource;
	private final List<StatementSource> mGraphList;

	/**
	 * A null argument is rejected with NullPointerException; the list is kept as given, so later
	 * changes by its owner show through here and alter equals and hashCode.
	 */
	public ResourceAndGraphList(Resource theResource, List<StatementSource> theGraphList) {
		mResource = Preconditions.checkNotNull(theResource);
		mGraphList = Preconditions.checkNotNull(theGraphList);
	}

	public List<StatementSource> getGraphList() {
		return mGraphList;
	}

	public Resource getResource() {
		return mResource;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof ResourceAndGraphList) {
			ResourceAndGraphList aObj = (ResourceAndGraphList) theObj;
			// List equality is order-sensitive: the lists [a, b] and [b, a] with the same resource
			// compare unequal.
			return ((mResource.equals(aObj.mResource)) &&
				mGraphList.equals(aObj.mGraphList));
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mGraphList, mResource);
	}

	@Override
	public String toString() {
		return String.format("ResourceAndGraphList(%s, %s)", mResource.stringValue(), mGraphList.toString());
	}
}
