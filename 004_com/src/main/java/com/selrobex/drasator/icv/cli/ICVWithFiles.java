/*
 * Base for ICV commands whose positional arguments are a database name followed by constraint
 * files. The arguments are parsed lazily: the first call to connectionString runs initArgs on the
 * subclass's getArgs and caches the name. Each constraint file is read in one of three ways. A
 * SPARQL query file becomes a single constraint. An RDF file is either parsed locally into
 * constraints or streamed into a connection's add or remove IO inside a transaction. The format
 * comes from -f when given, and otherwise from the file name.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintFactory;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import io.airlift.command.Option;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public abstract class ICVWithFiles extends ConnectionCommand<Void> {

    /**
     * Applies to every file when set and overrides detection by extension; "SPARQL" or
     * "application/sparql-query" (any case) selects query mode, and other values go through
     * CliUtil.getFormat.
     */
    @Option (name = {"-f", "--format"},
                      description = "RDF Format [NTRIPLES, RDF/XML, TURTLE, TRIG] for the constraints " +
                                    "or [SPARQL] for constraints specified as SPARQL queries.",
                      title = "format")
    public String mFormat;

    /**
     * Stays null unless initArgs sees more than one argument.
     */
    protected List<File>  mFiles = null;
    /**
     * Cache for connectionString; null until initArgs finds at least one argument.
     */
    protected String      mDbName = null;

    @Inject
    public ICVWithFiles(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * For example, ["myDb", "a.ttl", "b.sparql"] gives mDbName "myDb" and mFiles [a.ttl,
     * b.sparql]; a null or empty list leaves both fields unchanged.
     */
    protected void initArgs(List<String> theArgs) {
        if (theArgs != null && !theArgs.isEmpty()) {
            mDbName = theArgs.get(0);
            if (theArgs.size() > 1) {
                mFiles = Lists.newArrayList();
                for (int i = 1; i < theArgs.size(); i++) {
                    mFiles.add(new File(theArgs.get(i)));
                }
            }
        }
    }

    /**
     * Parses the arguments on the first call only; returns null when getArgs yields nothing.
     */
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        }
        initArgs(getArgs());
        return mDbName;
    }

    protected abstract List<String> getArgs();

    protected void addConstraints(final Path theConstraintsFile, final ICVConnection aConn) throws DrasatorException {
        // The transaction must be open before readConstraints, because RDF files are streamed
        // straight into aConn.addConstraints() within it.
        aConn.begin();
        Set<Constraint> aConstraints = readConstraints(theConstraintsFile, aConn.addConstraints(), Namespaces.DEFAULT);
        // Non-null only for a SPARQL file, whose single constraint is added explicitly; RDF input
        // was already handed over through the IO.
        if (aConstraints != null) {
            aConn.addConstraint(Iterables.toArray(aConstraints, Constraint.class));
        }
        // Not reached if reading throws, so the transaction is left uncommitted here.
        aConn.commit();
    }

    /**
     * Mirror of addConstraints, sending RDF through removeConstraints() and removing a SPARQL
     * constraint explicitly.
     */
    protected void removeConstraints(final Path theConstraintsFile, final ICVConnection aConn) throws DrasatorException {
        aConn.begin();
        Set<Constraint> aConstraints = readConstraints(theConstraintsFile, aConn.removeConstraints(), Namespaces.DEFAULT);
        if (aConstraints != null) {
            aConn.removeConstraint(Iterables.toArray(aConstraints, Constraint.class));
        }
        aConn.commit();
    }

    protected Set<Constraint> readConstraints(final Path theConstraintsFile, final Iterable<Namespace> namespaces) throws DrasatorException {
        // With no IO, RDF files are parsed locally, so the result is never null.
        return readConstraints(theConstraintsFile, null, namespaces); // no conn
    }

    /**
     * Returns null only when theIO is given and the file is RDF.
     */
    private Set<Constraint> readConstraints(final Path theConstraintsFile, final IO theIO, final Iterable<Namespace> namespaces) throws DrasatorException {
        boolean aSPARQLConstraint = false;
        RDFFormat aFormat = null;
        boolean aIsFormat = !Strings.isNullOrEmpty(mFormat);
        if (!aIsFormat) {
            // A null default makes an unrecognised extension yield null rather than a fallback
            // format.
            aFormat = RDFFormats.forFile(theConstraintsFile.toFile().getName(), null);
            // For example, "rules.sparql" without -f is treated as a query file because no RDF
            // format claims it.
            if (aFormat == null && theConstraintsFile.getFileName().toString().endsWith(".sparql")) {
                aSPARQLConstraint = true;
            }
        }
        else {
            if ("SPARQL".equalsIgnoreCase(mFormat) || mFormat.equalsIgnoreCase("application/sparql-query")) {
                aSPARQLConstraint = true;
            }
            else {
                aFormat = CliUtil.getFormat(mFormat);
            }
        }

        if (aFormat == null && !aSPARQLConstraint) {
            // For example, "notes.txt" without -f ends here; this is thrown before the try, so it
            // is not turned into a CliException.
            throw new IllegalArgumentException("Cannot find a parser for " + theConstraintsFile + ((mFormat == null) ? "" : " with format " + mFormat));
        }
        try {
            final Set<Constraint> aConstraints;

            if (aSPARQLConstraint) {
                // The whole file, read as UTF-8, is one query and therefore one constraint.
                String aQueryStr = Files2.toString(theConstraintsFile, Charsets.UTF_8);
                aConstraints = ImmutableSet.of(ConstraintFactory.constraint(aQueryStr));
            }
            else if (theIO != null) {
                // The RDF is parsed into the connection's pending add or remove.
                theIO.format(aFormat).file(theConstraintsFile);

                // the constraints were handed to the connection through the IO
                aConstraints = null;
            }
            else {
                // The try-with-resources closes the stream even when parsing fails; prefixes in
                // the file resolve against the given namespaces.
                try (InputStream aStream = Files.newInputStream(theConstraintsFile)) {
                    Set<Statement> aGraph = RDFParsers.read(aStream, aFormat, ParserOptions.namespaces(namespaces));
                    aConstraints = ConstraintFactory.constraints(aGraph);
                }
            }

            return aConstraints;
        }
        catch (FileNotFoundException | NoSuchFileException e) {
            // Missing files get a localized message naming the path.
            throw new CliException(get("icv.error.noconstraintsfilefound", theConstraintsFile));
        }
        catch (IOException | InvalidRDF e) {
            // Other read errors and malformed RDF are reported with the path and the underlying
            // exception text.
            throw new CliException(get("icv.error.problemswithreadingconstraintsfile", (theConstraintsFile + ": " + e)));
        }
    }
}
