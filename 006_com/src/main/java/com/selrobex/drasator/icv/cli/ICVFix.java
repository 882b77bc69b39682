/*
 * Finds integrity constraint violations in a database and turns them into repair plans, which it
 * prints as SPARQL updates or applies directly. `execute` gets the ICV view of the connection and
 * collects constraints and active graphs through `getConstraints` and `getActiveGraphs`. It then
 * asks for merged violation proofs and builds ranking metrics from the options. Proofs and metrics
 * go to `RepairPlanner`, and the resulting plans are printed in order. The option fields and
 * `mArgs` are filled by the command parser before `execute` runs, and `getArgs` hands the
 * positional arguments back to the parent class.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.update.Updates;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.RepairPlan;
import com.selrobex.drasator.repair.RepairPlanMetric;
import com.selrobex.drasator.repair.RepairPlanMetrics;
import com.selrobex.drasator.repair.RepairPlanner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;

import com.drasator.stark.IRI;

/**
 * 
 * Implement the 'fix' command.
 * 
 */
@Command(name = "fix",
         description = "Generate an update plan that will fix one or more Integrity Constraint violations " +
                       "command with existing or new constraints. The command can generate multiple different plans " +
                       "showing different possibilities but executing only one plan will fix all the violations for " +
                       "the specified constraints.The generated plans are output as SPARQL update sequences and can be " +
                       "executed with the query command that will apply the suggested changes. You can use the " +
                       "--execute option tothis command to execute the update directly.By default this command will " +
                       "fix the violations of all the constraints stored in the database. If you would like to fix " +
                       "violations for a specific set of constraints, you can provide the constraints as an additional " +
                       "argument at the end. Note that, a possible fix to a constraint violation is removing the " +
                       "constraint but this command does not suggest such changes and only creates update plans ",
         examples = {"* Generate a plan that will fix all the constraint violations in the db", "    $ drasator icv fix db"})
public final class ICVFix extends ICVWithOptionalConstraints {

    // Passed to `RepairPlanner.limit`, but overwritten with 1 inside `execute` whenever `mExecute`
    // is set.
    @Option(name = {"-l", "--limit"},
            title = "limit",
            description = "Limits the number of update plans returned. " +
                          "The default limit is 1. Each plan may contain more than one update operation.")
    public int mLimit = 1;
    
    // When false, `execute` adds the instance-update preference metric ahead of the plan-length
    // metric, and when true only plan length is used.
    @Option(name = "--update-schema",
            description = "Includes schema axioms in the update plans")
    public boolean mUpdateSchema = false;

    // When set, only one plan is requested, its header changes, and the loop applies it and stops
    // after printing it.
    @Option(name = "--execute",
            description = "Executes the first update plan generated")
    public boolean mExecute = false;

    /**
     * Create a new command.
     */
    @Inject
    public ICVFix(PasswordReader theReader) {
        // The reader goes to the parent command.
        super(theReader);
    }
    
    public void execute(final Connection theConn) throws DrasatorException {
        ICVConnection aConn = theConn.as(ICVConnection.class);
        NamespacesInfo namespaces = theConn.namespaces();
        
        // The collection becomes an array because `explain` takes the constraints in array form.
        Constraint[] aConstraints = getConstraints(namespaces).toArray(new Constraint[0]);
        Collection<IRI> aActiveGraphs = getActiveGraphs(namespaces);
        
        // Explanations are restricted to the active graphs, merged, and capped at 100 proofs, so
        // every plan is built from at most those 100 proofs.
        Iterable<Proof> aProofs = aConn.explain(aConstraints)
                                     .activeGraphs(aActiveGraphs)
                                     .computeNamedGraphs()
                                     .mergeExplanations()
                                     .countLimit(100)
                                     .proofs();
        
        // With no proofs there is nothing to repair, so the command stops after printing this
        // message.
        if (Iterables.isEmpty(aProofs)) {
            System.out.println(get("icv.fix.no.violation"));
            return;
        }
        
        // With the defaults the list holds `preferInstanceUpdates` then `planLength`, and with
        // `--update-schema` it holds `planLength` only.
        List<RepairPlanMetric> aMetrics = Lists.newArrayList();
        if (!mUpdateSchema) {
            aMetrics.add(RepairPlanMetrics.preferInstanceUpdates());
        }
        aMetrics.add(RepairPlanMetrics.planLength(aProofs));
        
        // only the first plan is executed, so only one plan is needed
        if (mExecute) {
            // This changes the field itself, so a limit such as 5 given together with `--execute`
            // still yields one plan.
            mLimit = 1;
        }
        List<RepairPlan> aPlans = RepairPlanner.forProofs(aProofs)
                                               .limit(mLimit)
                                               .metrics(aMetrics)
                                               .plans();
        // No return follows, but an empty list makes the loop below run zero times, so this
        // message is the only output.
        if (aPlans.isEmpty()) {
            System.out.println(get("icv.fix.no.plan"));
        }
        
        // The counter starts at 1 so the printed plan numbers begin at 1, while `get(i - 1)` keeps
        // indexing zero-based.
        for (int i = 1; i <= aPlans.size(); i++) {
            RepairPlan aPlan = aPlans.get(i- 1);

            if (mExecute) {
                // Execute mode prints a single unnumbered header, since only the first plan is
                // ever shown.
                System.out.printf("# %s:%n", get("icv.fix.exec.plan"));
            }
            else {
                System.out.printf("#%n# %s %d%n#%n", get("icv.fix.plan"), i);
            }
            
            // The prefixes from the database namespaces are used to render the plan as SPARQL
            // text.
            String aUpdate = Updates.toSPARQL(aPlan, namespaces);
            System.out.println(aUpdate);
            if (mExecute) {
                // The success line is printed only if this call returns without throwing, and the
                // break stops after the first plan.
                Updates.execute(aPlan, theConn);
                System.out.printf("%n# %s%n", get("icv.fix.exec.success"));
                break;
            }
        }
    }
    
    @Override
    protected List<String> getArgs() {
        // The parent reads the database name and any constraint file names from this list.
        return mArgs;
    }
    
    // `required = true` makes the parser reject a call with no database argument. Any values after
    // the first are treated as constraint files.
    @Arguments(required = true,
               description = "The name of the database or the full connection string of the database to connect to. " +
                             "If only the name is provided, the default server URL will be pre-pended to the name of " +
                             "the database in order to construct the connection string. Connection parameters such as " +
                             "';reasoning=true' can be included in the provided database name. Connection parameters " +
                             "specified like this can be overridden by specific options on the command. The default " +
                             "server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM " +
                             "argument is not set, the default value 'http://localhost:5820' is used. If the server URL " +
                             "has no explicit port value, the default port value '5820' is used.  To use a secure " +
                             "connection, you should specify the full connection string and postfix 's' to the " +
                             "protocol, e.g. https. Then optionally the list of files which contain Integrity Constraints.",
               title = {"dbname", "constraint_files"})
    public List<String> mArgs;

}
