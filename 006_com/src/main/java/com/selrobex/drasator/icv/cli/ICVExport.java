/*
 * Writes the constraints stored in a database to standard output or to the first given file.
 * execute opens the output, then export picks a rendering from the format option, or from the
 * file's extension when the option is empty. The output is closed afterwards unless it is standard
 * output. Constraints are written as text, as SPARQL queries, or as RDF in any format found by
 * name or MIME type, and an empty constraint set is an error.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import com.drasator.stark.Namespaces;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

/**
 * <p>Exports constraints in the given Drasator database</p>
 *
 */
@Command(name = "export", description = "Exports constraints in the given Drasator database.")
public final class ICVExport extends ICVWithFiles {

    /**
     * After the database name, only the first entry of the inherited file list is read here, as
     * the output file.
     */
    @Arguments(title={"dbname", "constraint_files"}, required = true,
            description = "The name of the database or the full connection string of the database to connect to. " +
                    "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                    "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
                    "Connection parameters specified like this can be overridden by specific options on the command. " +
                    "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                    "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
                    "If the server URL has no explicit port value, the default port value '5820' is used.  " +
                    "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https." +
                    " Then optionally the name of the output file.")
    public List<String> mArgs;

    @Inject
    public ICVExport(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // The output is opened before export runs, so a named file is created or truncated even
        // when export then fails.
        PrintStream aOutput = getOutput();
        try {
            export(theConn, aOutput);
        }
        finally {
            // Standard output is never closed here, so later console output still works.
            if (aOutput != System.out) {
                aOutput.close();
            }
        }
    }

    private void export(final Connection theConn, final PrintStream aOutput) throws DrasatorException {
        ICVConnection aConn = theConn.as(ICVConnection.class);
        // Only stored constraints are exported; the argument files serve as output, not as a
        // source of constraints.
        Set<Constraint> aConstraints = aConn.getConstraints();

        // Get the constraints from the given database, and export them to the given file
        if (aConstraints.isEmpty()) {
            throw new CliException(get("icv.error.emptyconstraintsdb", mDbName));
        }

        // Try to set the default MIME Type if the file path is set and the format is not set
        if (Strings.isNullOrEmpty(mFormat) && mFiles != null && !mFiles.isEmpty()) {
            // Example: with no format and an output file whose name maps to a format such as
            // Turtle, that format's default MIME type becomes mFormat, and the RDF branch below
            // resolves it again by MIME. An unrecognised name leaves mFormat empty, so text is
            // written.
            RDFFormat aFormat = RDFFormats.forFile(mFiles.get(0).getName()).orElse(null);
            if (aFormat != null) {
                mFormat = aFormat.defaultMimeType();
            }
        }

        final Namespaces aNamespaces = CliUtil.namespaces(theConn);

        if (Strings.isNullOrEmpty(mFormat) || mFormat.equalsIgnoreCase("TEXT") || mFormat.equalsIgnoreCase("text/plain")) {
            // Print constraints textually
            for (Constraint aConstraint : aConstraints) {
                // One constraint per line, rendered with the database namespaces.
                aOutput.println(aConstraint.toString(aNamespaces));
            }

        }
        else if(mFormat.equalsIgnoreCase("SPARQL") || mFormat.equalsIgnoreCase("application/sparql-query")) {
            // Print SPARQL queries
            for (Constraint aConstraint : aConstraints) {
                // Converted without active graphs, unlike convert, which passes them.
                String aQuery = aConn.convertConstraint(aConstraint);
                aOutput.println(aQuery);
            }
        }
        else {
            // Print RDF serialization of the constraints
            RDFFormat aFormat = RDFFormats.forName(mFormat).or(() -> RDFFormats.forMime(mFormat)).orElse(null);
            // An unknown format name or MIME type throws outside the try below, so it is not wrapped in a
            // CliException.
            if (aFormat == null) {
                throw new IllegalArgumentException("Cannot find a parser for format " + mFormat);
            }

            try {
                // The source is closed in the inner finally whether or not writing succeeds; any
                // exception from building, writing or closing is wrapped in a CliException.
                StatementSource aSource = ICV.constraintsToSource(aConstraints);
                try {
                    CliUtil.writeGraph(aSource.statements(), aFormat, aNamespaces, aOutput);
                }
                finally {
                    aSource.close();
                }
            } catch (Exception e) {
                throw new CliException(e);
            }
        }
    }

    /**
     * Return the default file/output for the export
     *
     * @return the stream of the first given file, or standard output if no file is given
     */
    private PrintStream getOutput() throws DrasatorException {
        if (mFiles != null && !mFiles.isEmpty()) {
            File mFile = mFiles.get(0);
            if (!mFile.exists()) {
                try {
                    // An IOException while creating the file becomes a DrasatorException.
                    mFile.createNewFile();
                } catch (IOException e) {
                    throw new DrasatorException(e);
                }
            }

            try {
                // FileOutputStream opens in overwrite mode, so existing content is discarded; a
                // path that cannot be opened, such as a directory, becomes a DrasatorException.
                return new PrintStream(new FileOutputStream(mFile));
            }
            catch (FileNotFoundException e) {
                throw new DrasatorException(e);
            }
        }
        else {
            return System.out;
        }
    }

    @Override
    protected List<String> getArgs() {
        return mArgs;
    }
}
