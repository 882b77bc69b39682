/*
 * Adds one or more stored functions from a single definition string on an admin connection. The
 * string is parsed locally first, and the parsed list is used only for the names to clear and for
 * the count in the success message. The server then loads the raw string itself. With --overwrite,
 * each parsed name is removed before loading, so an existing function with that name no longer
 * blocks the load.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.ImmutableStoredFunction;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.server.FunctionExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * Add a new or overwrite an existing stored function.
 * 
 */
@Command(name = "add",
         description = "Adds a new stored function",
         discussion  = "Adds a new stored function. Stored functions assign a name to a SPARQL function expression and allows the expression to be executed in a SPARQL query by using the name. Stored functions can be used to query any database.",
         examples     = {"* Adds a new stored function:",
                         "    $ drasator-admin function add \"function permutation(?n, ?r) { factorial(?n) / factorial(?n - ?r) }\"",
                         "",
                         "* Adds a new stored function overwriting previous function with same name:",
                         "    $ drasator-admin function add --overwrite \"function combination(?n, ?r) { permutation(?n, ?r) / factorial(?r) }\"",
                         "",
                         "* Adds multiple stored functions:",
                         "    $ drasator-admin function add \"function permutation(?n, ?r) { factorial(?n) / factorial(?n - ?r) } \\ \n                                   function combination(?n, ?r) { permutation(?n, ?r) / factorial(?r) }\""})
public final class StoredFunctionAdd extends SecureDrasatorAdminCommand<Void> {

    @Option(name = "--overwrite",
            description = "Overwrite an existing stored function with the same name.")
    public boolean mOverwrite = false;

    @Arguments(required = true,
               title = "function",
               description = "The definition of the stored function in the format \"FUNCTION name([parameter[, parameter]*]) { <SPARQL expression> }\".")
    public String mFunctionDefn;

    @Inject
    public StoredFunctionAdd(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        StoredFunctions aStoredFunctions = theConn.getStoredFunctions();
        // Parsing happens before anything touches the server, so a definition that cannot be
        // parsed fails here and no function is removed.
        List<ImmutableStoredFunction> functions = ImmutableStoredFunction.parse(mFunctionDefn);

        if (mOverwrite) {
            // Removal is per name, and a FunctionNotFoundException is ignored, so --overwrite also
            // works for names that do not exist yet.
            for (ImmutableStoredFunction function : functions) {
                try {
                    aStoredFunctions.remove(function.getName());
                } catch (FunctionNotFoundException ignore) {}
            }
        }

        try {
            // The original text is sent rather than the parsed list, so the server parses and
            // stores every function in it in one call.
            aStoredFunctions.load(mFunctionDefn);
            // Builds the count phrase with plural handling: one parsed function gives "1
            // function", three give "3 functions".
            String msg = functions.size() == 1 ? "1 function" : functions.size() + " functions";
            System.out.println(get("stored.added", msg));
        } catch (FunctionExistsException e) {
            throw new CliException(get("stored.overwrite", "Function"));
        } catch (Exception e) {
            // DrasatorException and unchecked exceptions are rethrown unchanged. Any other checked
            // exception is wrapped in a CliException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
    }
}
