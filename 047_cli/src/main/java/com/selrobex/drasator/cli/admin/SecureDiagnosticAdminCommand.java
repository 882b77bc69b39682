/*
 * Declares only a constructor, which passes the password reader up to SecureDrasatorAdminCommand,
 * and inherits that class's connect-and-run flow unchanged.
 */
package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.cli.PasswordReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecureDiagnosticAdminCommand<T> extends SecureDrasatorAdminCommand<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureDiagnosticAdminCommand.class);

    public SecureDiagnosticAdminCommand(final PasswordReader theReader) {
        super(theReader);
    }
}
