/*
 * Base for security resources, holding an IRI and a type and defining identity by the IRI alone.
 * Instances of any two subclasses are equal when their IRIs are equal, whatever their types or
 * names. The hash code comparison in equals is only a shortcut before the IRI check, and hashCode
 * uses the same IRI, so these resources work as hash keys.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Objects;
import com.drasator.stark.IRI;

/**
 * Abstract class for resources.
 *
 */
abstract class AbstractResource implements Resource {

    private final IRI mID;

    private final SecurityResourceType mType;

    AbstractResource(final SecurityResourceType theType, final IRI theID) {
        mID = theID;
        mType = theType;
    }

    public IRI id() {
        return mID;
    }

    public SecurityResourceType type() {
        return mType;
    }

    public String toString() {
        return mID.toString();
    }

    public int hashCode() {
        return Objects.hashCode(mID);
    }

    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof AbstractResource) {
            AbstractResource aObj = (AbstractResource) theObj;

            return this.hashCode() == aObj.hashCode() && Objects.equal(this.id(), aObj.id());
        }
        else {
            return false;
        }
    }
}
