/*
 * Adds -g and -r to the file-based ICV commands. getConstraints merges the constraints from every
 * file given after the database name. getActiveGraphs turns -g values into IRIs or falls back to
 * the whole database. configureConnection switches reasoning on when -r is present.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.icv.Constraint;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;

import io.airlift.command.Option;

import java.io.File;
import java.util.List;
import java.util.Set;

public abstract class ICVWithOptionalConstraints extends ICVWithFiles {

    @Option (name = {"-g", "--named-graph"},
            arity = Integer.MAX_VALUE,
            title = "named graph",
            description = "The list of contexts which should be validated, if none " +
                          "are specified, the entire database is validated " +
                          "wrt to the provided constraint(s).")
    public List<String> mContexts;

    @Option(name = {"-r", "--reasoning"},
            description = "Turn reasoning on.")
    public boolean mReasoningEnabled;

    public ICVWithOptionalConstraints(PasswordReader theReader) {
        super(theReader);
    }

    protected Set<Constraint> getConstraints(final Iterable<Namespace> namespaces) throws DrasatorException {
        // A set, so a constraint found in several files is kept once.
        final Set<Constraint> aConstraints = Sets.newHashSet();
        List<File> aFiles = Lists.newArrayList();
        if (mFiles != null) {
            aFiles.addAll(mFiles);
        }
        if (!aFiles.isEmpty()) {          
            for (File aFile : aFiles) {
                // This two-argument readConstraints parses locally and never returns null.
                aConstraints.addAll(readConstraints(aFile.toPath(), namespaces));
            }
            if (aConstraints.isEmpty()) {
                // Raised when files were given but none yielded a constraint; the message names
                // only the first file.
                throw new CliException(get("icv.error.emptyconstraintsfile", aFiles.get(0)));
            }
        }
        
        // Empty when no files were given, which callers treat as "use the stored constraints".
        return aConstraints;
    }

    protected Set<IRI> getActiveGraphs(final Iterable<Namespace> namespaces) throws DrasatorException {
        boolean aHasContexts = mContexts != null && !mContexts.isEmpty();

        return aHasContexts ?
                CliUtil.readIRIs(mContexts, namespaces) : //all the given contexts
                    (Set) ContextSets.ALL; // whole DB
    }

    protected boolean isReasoningEnabled() {
        return mReasoningEnabled;
    }

    @Override
    protected ConnectionConfiguration configureConnection(final String theConnectionString) {
        final ConnectionConfiguration aConf = super.configureConnection(theConnectionString);
        // -r turns reasoning on, as ';reasoning=true' does
        return isReasoningEnabled() ? aConf.reasoning(true) : aConf;
    }
}
