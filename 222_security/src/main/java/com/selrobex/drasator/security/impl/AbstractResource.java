/*
 * Base for security resources identified by an IRI and a type. Equality and hashing depend only on
 * the IRI, so two resources of different types or subclasses that share an IRI are equal.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Objects;

import org.openrdf.model.IRI;

/**
 * <p>Abstract base class for security resources.</p>
 * 
 */
abstract class AbstractResource implements Resource {

	private final IRI mID;
	private final SecurityResourceType mType;

	AbstractResource(final SecurityResourceType theType, final IRI theID) {
		mID = theID;
		mType = theType;
	}
	
	@Override
	public IRI id() {
		return mID;
	}

	@Override
	public SecurityResourceType type() {
		return mType;
	}
	
	@Override
	public String toString() {
		return mID.stringValue();
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(mID);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj == null) {
			return false;
		}
		else if (theObj instanceof AbstractResource) {
			AbstractResource aObj = (AbstractResource) theObj;
			// Hash codes are compared first as a quick reject; equal hashes still need equal ids.
			return hashCode() == aObj.hashCode() && Objects.equal(id(), aObj.id());
		}
		else {
			return false;
		}
	}
	

}
