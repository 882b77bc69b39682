/*
 * Checks a database, or the selected named graphs, against integrity constraints and prints
 * whether it is valid and, if not, each violated constraint. Constraints parsed from the optional
 * files are used; when none are given, the connection validates with its stored constraints. The
 * violation iteration is opened, tested once for emptiness, drained, and closed in a finally
 * block.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * <p>Validate the database (or a subset of it via named graphs) with existing or new constraints</p>
 *
 */
@Command(name = "validate",
         description = "Integrity Constraint Validation command that supports validating the database (or a subset of it via named graphs) with existing or new constraints. New constraints should be specified as arguments passed at the end. If no new constraints are given then the constraints stored in the database will be used.",
         examples = {
            "* Validate only the specified contexts",
            "    $ drasator validate --contexts http://example.org/context1 http://example.org/context2"
         })
public final class ICVValidate extends ICVWithOptionalConstraints {

    // Only the database name is mandatory; further entries name constraint files.
    @Arguments(title={"dbname", "constraint_files"}, required = true,
            description = "The name of the database or the full connection string of the database to connect to. " +
                    "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                    "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
                    "Connection parameters specified like this can be overridden by specific options on the command. " +
                    "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                    "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
                    "If the server URL has no explicit port value, the default port value '5820' is used.  " +
                    "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https." +
                    " Then optionally the list of files which contain Integrity Constraints.")
    public List<String> mArgs;

    @Inject
    public ICVValidate(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        ICVConnection aConn = theConn.as(ICVConnection.class);
        // Used only to render each violated constraint as text.
        Iterable<Namespace> aNamespaces = theConn.namespaces();

        // Declared outside the try so the finally block can reach it; it is still null if loading
        // the constraints or graphs fails first.
        Iteration<ConstraintViolation<BindingSet>, DrasatorException> aIter = null;
        try {
            Set<Constraint> aConstraints = getConstraints();
            Collection<URI> theActiveGraph = getActiveGraphs();

            // With no constraints, the graph-only overload is called, which validates against the
            // constraints the connection holds; otherwise the set is copied into an array for the
            // varargs overload.
            aIter = aConstraints.isEmpty() ?
                    aConn.getViolationBindings(theActiveGraph) :
                    aConn.getViolationBindings(theActiveGraph, Iterables.toArray(aConstraints, Constraint.class));

            // Peeking with hasNext does not consume a violation, so the loop below still sees the
            // first one.
            boolean isValid = !aIter.hasNext();

            if (isValid) {
                System.out.println(get("icv.msg.valid"));
            }
            else {
                System.out.println(get("icv.msg.invalid"));
                System.out.println(get("icv.msg.violations"));

                ConstraintViolation<BindingSet> aCV;
                while (aIter.hasNext()) {
                    aCV = aIter.next();
                    // Prints one line per violation, showing the constraint and not its bindings;
                    // a constraint violated several times prints several lines.
                    System.out.println(aCV.getConstraint().toString(aNamespaces));
                }
            }
        } finally {
            // Runs on success and on any exception, releasing the violation iteration.
            Iterations.closeQuietly(aIter);
        }
    }

    @Override
    protected List<String> getArgs() {
        return mArgs;
    }
}
