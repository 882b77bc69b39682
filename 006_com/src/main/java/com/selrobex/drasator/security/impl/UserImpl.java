/*
 * Models a security user as a named resource whose type is fixed to USER, identified by URIs, with
 * only the user's name supplied by callers.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;

import org.openrdf.model.URI;

/**
 * An implementation of the {@link com.selrobex.drasator.security.User} interface using Sesame.
 *
 */
final class UserImpl
		extends AbstractNamedResourceImpl
		implements User<URI> {

    UserImpl(String theName) {
        // Pairs the USER core type with the ontology's USER URI as a string.
        super(CoreResourceType.USER, SecurityConstantsVocabulary.ontology().USER.stringValue(), theName);
    }
}
