/*
 * Prints every stored function's definition, one per line, in ascending name order. Functions are
 * read from the admin connection's stored function collection and sorted into an immutable copy
 * before printing. If the collection is empty, a fixed message is printed instead.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Comparator;
import java.util.List;

/**
 * Lists all stored functions in the system.
 *
 */
@Command(name = "list",
         description = "Lists the functions currently stored in the system.",
         examples = {"* Lists the stored functions and their definitions:",
                     "    $ drasator-admin function list"})
public final class StoredFunctionList extends SecureDrasatorAdminCommand<Void> {

    @Inject
    protected StoredFunctionList(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        StoredFunctions aStoredFunctions = theConn.getStoredFunctions();
        // sort by name
        Comparator<StoredFunction> aComparator = Comparator.comparing(StoredFunction::getName);
        // Sorting a copy leaves the server-side collection untouched and gives a stable list to
        // test for emptiness and iterate.
        List<StoredFunction> aSortedFunctions = Ordering.from(aComparator).immutableSortedCopy(aStoredFunctions);
        if (aSortedFunctions.isEmpty()) {
            System.out.println("No stored functions");
        } else {
            for (StoredFunction aFunc : aSortedFunctions) {
                System.out.println(aFunc.getDefinition());
            }
        }
    }
}
