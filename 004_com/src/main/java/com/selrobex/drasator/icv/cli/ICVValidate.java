/*
 * Validates a database, or some of its named graphs, against integrity constraints and prints
 * whether it is valid and which constraints are violated. The positional arguments reach the
 * parent classes through getArgs, where the first becomes the connection string and the rest
 * become constraint files. execute then gathers the constraints from those files and the graphs
 * chosen with -g, and asks the ICV view of the connection for violations. It reports from the
 * resulting iterator and closes it in a finally block. Constraint files are seen only if initArgs
 * has already run, which connectionString triggers.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.BindingSet;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Drasator ICV 'validate' Command.
 *
 *
 */
@Command (name = "validate",
                  description = "Integrity Constraint Validation command that supports validating " +
                                "the database (or a subset of it via named graphs) with existing or new constraints. " +
                                "New constraints should be specified as arguments passed at the end. " +
                                "If no new constraints are given then the constraints stored in the database will be used.",
                  examples =
                   {
                     "* Validate the database:",
                     "    $ drasator icv validate myDb",
                     "",
                     "* Validate only the specified named graphs:",
                     "    $ drasator icv validate -g http://example.org/graph1 http://example.org/graph2 -- myDb"
                   })
public final class ICVValidate extends ICVWithOptionalConstraints {

    // The first element is the database name or connection string, and any further elements are
    // paths of constraint files; ICVWithFiles.initArgs splits them that way.
    @Arguments (required = true, description = "The name of the database or the full connection string of the database to connect to." +
                                               " If only the name is provided, the default server URL will be pre-pended to the name of the database" +
                                               " in order to construct the connection string." +
                                               " Connection parameters such as ';reasoning=true' can be included in the provided database name." +
                                               " Connection parameters specified like this can be overridden by specific options on the command." +
                                               " The default server URL will be read from the JVM argument 'drasator.default.cli.server'." +
                                               " If the JVM argument is not set, the default value 'http://localhost:5820' is used." +
                                               " If the server URL has no explicit port value, the default port value '5820' is used. " +
                                               " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g." +
                                               " https." +
                                               " Then optionally the list of files which contain Integrity Constraints.",
                    title = {"dbname", "constraint_files"})
    public List<String> mArgs;

    /**
     * Create a new command
     */
    @Inject
    public ICVValidate(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        // The ICV view is what supplies violation bindings; the plain connection is still used for
        // its namespaces.
        final ICVConnection aConn = theConn.as(ICVConnection.class);
        // These namespaces serve twice: they resolve prefixes while parsing constraint files and
        // graph IRIs, and they shorten IRIs when violated constraints are printed.
        final NamespacesInfo info = theConn.namespaces();

        // Declared outside the try so the finally block can reach it; it is still null when
        // getConstraints or getActiveGraphs throws, and AutoCloser then receives null.
        CloseableIterator<ConstraintViolation<BindingSet>> aIter = null;
        try {

            // Empty when no constraint files were given after the database name.
            final Set<Constraint> aConstraints = getConstraints(info);

            final Collection<IRI> theActiveGraph = getActiveGraphs(info);

            // An empty array means no new constraints, so, per the command description, the
            // constraints stored in the database are checked instead.
            aIter = aConstraints.isEmpty() ?
                        aConn.getViolationBindings(theActiveGraph, new Constraint[0]) :
                            aConn.getViolationBindings(theActiveGraph,
                                    Iterables.toArray(aConstraints, Constraint.class));

            // hasNext does not consume anything, so the loop below still prints every violation,
            // including the first.
            final boolean isValid = !aIter.hasNext();

            if (isValid) {
                System.out.println(get("icv.msg.valid"));
            }
            else {
                System.out.println(get("icv.msg.invalid"));
                System.out.println(get("icv.msg.violations"));

                while (aIter.hasNext()) {
                    final ConstraintViolation<BindingSet> aCV = aIter.next();
                    // Only the violated constraint is printed, not its bindings, so a constraint
                    // violated several times appears once per violation; the cast requires the
                    // namespaces object to also implement Namespaces.
                    System.out.println(aCV.getConstraint().toString((Namespaces) info));
                }
            }
        }
        finally {
            // Runs on both normal and exceptional exit, so the server-side result is released even
            // if printing fails.
            AutoCloser.close(aIter);
        }
    }

    @Override
    protected List<String> getArgs() {
        // The raw positional arguments, which ICVWithFiles parses lazily into the database name
        // and the files.
        return mArgs;
    }
}
