/*
 * Command-line action that deletes from a database the integrity constraints listed in one or more
 * files. It mirrors the add command: the inherited file list is checked, then each file goes in
 * order to the inherited removeConstraints with the ICV view of the connection, and the total
 * elapsed time is printed.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.io.File;
import java.util.List;

/**
 * <p>Remove a constraint from a database</p>
 *
 */
@Command (name = "remove", description = "Integrity Constraint Validation command that supports removing constraints from a database.",
        examples = {
                "* Remove constraints from 'myDB'",
                "    $ drasator-admin icv remove myDb constraints.rdf"
        })
public final class ICVRemove extends ICVWithFiles {

    // Unlike the add command's arguments, these are not marked required, so the parser accepts the
    // command with none.
    @Arguments(title = {"dbname", "constraint_files"},
               description = "The name of the database or the full connection string of the database to connect to. " +
                       "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                       "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
                       "Connection parameters specified like this can be overridden by specific options on the command. " +
                       "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                       "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
                       "If the server URL has no explicit port value, the default port value '5820' is used.  " +
                       "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https." +
                       "The list of files which contain Integrity Constraints to remove")
    public List<String> mArgs;

    @Inject
    public ICVRemove(final PasswordReader theReader) {
        super(theReader);
    }


    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Only a null list is rejected; an empty one prints the success message after removing
        // nothing.
        if (mFiles == null) {
            throw new CliException(get("icv.error.nofile"));
        }

        ICVConnection aConn = theConn.as(ICVConnection.class);

        // One duration covers every file, e.g. two files taking 300 ms and 500 ms report 800 ms,
        // formatted by DurationFormat.MEDIUM.
        long s = System.currentTimeMillis();
        for (File aConstraintsFile : mFiles) {
            // A failure on one file ends the loop with the exception, so later files are not
            // processed and no success line is printed.
            removeConstraints(aConstraintsFile.toPath(), aConn);
        }
        long e = System.currentTimeMillis();

        System.out.println(get("icv.msg.success", "removed", DurationFormat.MEDIUM.format(e - s)));
    }

    @Override
    protected List<String> getArgs() {
        return mArgs;
    }
}
