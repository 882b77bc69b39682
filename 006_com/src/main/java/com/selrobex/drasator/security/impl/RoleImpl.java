/*
 * Represents a role as a named ROLE core resource, handing its name and the ontology's role class
 * straight to the named-resource base.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;

import org.openrdf.model.URI;

final class RoleImpl extends AbstractNamedResourceImpl implements Role<URI> {

    RoleImpl(final String theName) {
        super(CoreResourceType.ROLE,
                SecurityConstantsVocabulary.ontology().ROLE.stringValue(),
              theName);
    }

}
