/*
 * Prints the SPARQL query that each integrity constraint turns into. Constraints parsed from the
 * optional files with the database's namespaces are used, and when none result the constraints
 * stored in the database are used instead. Each is converted against the active graphs computed
 * from the same namespaces. The count, then each constraint's text and its query, are written to
 * standard output.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.selrobex.drasator.api.NamespacesInfo;
import com.drasator.stark.Namespaces;
import com.drasator.stark.IRI;

/**
 * <p>CLI to convert constraints into SPARQL queries</p>
 *
 */
@Command(name = "convert", description = "Converts existing or new constraints into SPARQL queries that, when executed, will return validation results.")
public class ICVConvert extends ICVWithOptionalConstraints {

    /**
     * Only the database name is mandatory; any further arguments name constraint files, and
     * without them the stored constraints are converted.
     */
    @Arguments(title={"dbname", "[constraints_file]"},
               required = true,
               description = "The name of the database or the full connection string of the database to connect to. " +
                       "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                       "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
                       "Connection parameters specified like this can be overridden by specific options on the command. " +
                       "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                       "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
                       "If the server URL has no explicit port value, the default port value '5820' is used.  " +
                       "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https." +
                       " Then optionally the list of files which contain Integrity Constraints to convert.")
    public List<String> mArgs;

    @Inject
    public ICVConvert(final PasswordReader theReader) {
        super(theReader);
        mDbName = null;
        mContexts = null;
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        ICVConnection aConn = theConn.as(ICVConnection.class);
        NamespacesInfo aNamespaces = theConn.namespaces();
        Set<Constraint> aConstraints = getConstraints(aNamespaces);
        if (aConstraints.isEmpty()) { // If no constraints are provided, convert those from the database
            aConstraints = aConn.getConstraints();
        }

        // Computed once and reused for every constraint, so all the queries target the same
        // graphs.
        Collection<IRI> theActiveGraph = getActiveGraphs(aNamespaces);

        System.out.println("Constraints: " + aConstraints.size());
        for (Constraint aConstraint : aConstraints) {
            // The cast requires the NamespacesInfo returned by the connection to also be a
            // Namespaces; otherwise a ClassCastException ends the output right after the count
            // line.
            System.out.println("Constraint: " + aConstraint.toString((Namespaces) aNamespaces));
            // Converted per constraint with the active graphs, unlike export, which calls
            // convertConstraint without graphs.
            String aQuery = aConn.convertConstraint(theActiveGraph, aConstraint);
            System.out.println("Query: ");
            System.out.println(aQuery);
        }
    }

    @Override
    protected List<String> getArgs() {
        return mArgs;
    }
}
