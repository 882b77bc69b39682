/*
 * Declares the configuration option that holds the JWT config file path; its default is null, so
 * no path is set unless configured.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

public class ApiTokenOptions implements MetaPropertyProvider {

    public static final String PROPERTY_JWT_CONFIG = "jwt.conf";

    /**
     * The path to the JWT config file.
     */
    public static final Option<String> JWT_CONFIG = Option.create(PROPERTY_JWT_CONFIG, null);
}
