/*
 * Declares the JWT configuration options, each a property key with a default. jwt.conf and
 * jwt.sign.secret default to null, while jwt.disable and jwt.sign.with.password default to false.
 * ApiTokenModule registers this class through MetaProperties.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

public class ApiTokenOptions implements MetaPropertyProvider{

    public static final String PROPERTY_JWT_CONFIG = "jwt.conf";
    public static final String PROPERTY_JWT_DISABLE = "jwt.disable";
    public static final String PROPERTY_JWT_SIGN_SECRET = "jwt.sign.secret";
    public static final String PROPERTY_JWT_SIGN_WITH_PW = "jwt.sign.with.password";

    public static final Option<String> JWT_CONFIG = Option.create(PROPERTY_JWT_CONFIG, null);
    public static final Option<Boolean> JWT_DISABLE = Option.create(PROPERTY_JWT_DISABLE, false);
    public static final Option<String> JWT_SIGN_SECRET = Option.create(PROPERTY_JWT_SIGN_SECRET, null);
    public static final Option<Boolean> JWT_SIGN_WITH_PW = Option.create(PROPERTY_JWT_SIGN_WITH_PW, false);
}
