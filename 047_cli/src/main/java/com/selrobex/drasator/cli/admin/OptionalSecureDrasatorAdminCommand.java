package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;

public abstract class OptionalSecureDrasatorAdminCommand<T> extends SecureDiagnosticAdminCommand<T> {

    public OptionalSecureDrasatorAdminCommand(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     * Swallows every DrasatorException and returns null, so performSecure receives a null
     * connection when the server is unreachable or login fails. try-with-resources skips close on
     * null.
     */
    @Override
    protected AdminConnection connect() throws DrasatorException {
        try {
            return super.connect();
        } catch (DrasatorException se) {
            return null;
        }
    }
}
