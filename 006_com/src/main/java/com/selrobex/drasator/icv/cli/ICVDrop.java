/*
 * Removes every constraint stored for a database inside one transaction, then prints a
 * confirmation; through ICVSimpleCommand it takes only the database name.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.inject.Inject;

import io.airlift.command.Command;


/**
 * <p> Drop the constraints associated to a database </p>
 *
 */
@Command (name = "drop", description = "Integrity Constraint Validation command that supports dropping the constraints associated to the database.")
public final class ICVDrop extends ICVSimpleCommand<Void> {

    @Inject
    public ICVDrop(final PasswordReader theReader) {
        super(theReader);
    }


    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        ICVConnection aConn = theConn.as(ICVConnection.class);

        aConn.begin();

        // Runs between begin and commit; if it throws, the commit and the confirmation are
        // skipped.
        aConn.clearConstraints();

        aConn.commit();

        System.out.println(get("icv.msg.drop.success"));
    }
}
