/*
 * Base for resources that carry a name. The two-argument constructor derives the IRI from the type
 * and name through ResourceId, while the other constructor takes an explicit IRI. toString shows
 * the type id and the name, for example "role:admin" for a type whose id is "role".
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.SecurityResourceType;
import com.drasator.stark.IRI;

/**
 * Abstract class for resources with a name.
 *
 */
abstract class AbstractNamedResource extends AbstractResource implements NamedResource {

    private final String mName;

    AbstractNamedResource(final SecurityResourceType theType, final String theName) {
        this(theType, theName, ResourceId.id(theType, theName));
    }

    AbstractNamedResource(final SecurityResourceType theType, final String theName, final IRI theURI) {
        super(theType, theURI);
        mName = theName;
    }

    public String name() {
        return mName;
    }

    public String toString() {
        return type().id() + ":" + mName;
    }
}
