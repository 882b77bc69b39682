/*
 * User resource whose type is fixed to CoreResourceType.USER, passing its name to
 * AbstractNamedResource.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.User;

final class UserImpl extends AbstractNamedResource implements User {
    UserImpl(String theName) {
        super(CoreResourceType.USER, theName);
    }
}
