/*
 * Builds a generic security resource by handing its type, its name and an identifier derived from
 * the ontology's generic-resource constant to the shared named-resource base class.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;

import org.openrdf.model.URI;

/**
 * <p>Implementation of {@link com.selrobex.drasator.security.GenericSecurityResource}.</p>
 */
final class GenericSecurityResourceImpl extends AbstractNamedResourceImpl implements GenericSecurityResource<URI> {
    
    GenericSecurityResourceImpl(GenericSecurityResourceType theResourceType, String theName) {
        // The identifier joins the constant's string value and the resource type's string form
        // with a hyphen, so names are separated per type.
        super(theResourceType, SecurityConstantsVocabulary.ontology().GENERIC_SECURITY_RESOURCE.stringValue() + "-" + theResourceType, theName);
    }
}
