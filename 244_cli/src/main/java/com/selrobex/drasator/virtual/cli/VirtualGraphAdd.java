/*
 * Registers a virtual graph on the server from the command line, or replaces an existing one when
 * overwrite is set. performSecure first calls parseArguments, which turns the positional arguments
 * and options into three fields: the graph name, a Properties set of graph options and the
 * mappings text. It then passes these, with the data source and database, to addGraph or
 * updateGraph on the virtual graph admin connection. Whether an options file is required depends
 * only on whether --data-source was given.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.MoreFiles;
import com.google.inject.Inject;
import com.drasator.stark.io.RDFFormat;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * Registers a new virtual graph
 * <p>
 *
 */
@Command(name = "add",
         description = "Registers a new virtual graph.",

         examples = {
             "* Register a new virtual graph named 'myGraph' with automatically generated (aka direct) mappings",
             "    $ drasator-admin virtual add myGraph.properties",
             "",
             "* Register a new virtual graph with the mappings written in Drasator mappings syntax",
             "    $ drasator-admin virtual add myGraph.properties myGraph.sms",
             "",
             "* Register a new virtual graph using a registered data source",
             "    $ drasator-admin virtual add --format r2rml --data-source myDataSource myGraph.properties myGraph.ttl",
             "",
             "* Register a new virtual graph using a registered data source, omitting the options file",
             "    $ drasator-admin virtual add --format sms --name myGraph --data-source myDataSource myGraph.sms",
             "",
             "* Update an already registered virtual graph with the given mappings",
             "    $ drasator-admin virtual add --overwrite myGraph.properties myGraph.sms" }

)
public final class VirtualGraphAdd extends SecureDrasatorAdminCommand<Void> {

    // When true, performSecure calls updateGraph instead of addGraph, with the same arguments.
    @Option(name= {"-o", "--overwrite"},
            title="overwrite existing",
            description = "If the virtual graph being added already exists, overwrite the existing copy with the new version")
    public boolean mOverwrite = false;

    // Takes precedence over the name derived from the options file, and is mandatory when no
    // options file is given.
    @Option(name= {"-n", "--name"},
            title="virtual graph name",
            description = "Optional override of the virtual graph name")
    public String mNameOption;

    // Passed with the mappings file to VirtualGraphMappingSyntax.get to resolve the syntax;
    // ignored when no mappings file is given.
    @Option(name= {"-f", "--format"},
            title="mappings format",
            description = "Format of the mappings; one of [R2RML, SMS]. "
                          + "Use this command-line option instead of setting the mappings.syntax option in the options file.")
    public String mSyntax = "DEFAULT";
    
    @Option(name= {"-d", "--database"},
            title="db",
            description = "The database the virtual graph will be associated with. By default, '*' will be used which means the virtual graph can be accessed from any database.")
    public String mDb = "*";

    // A null value means an options file argument is required, since performSecure passes
    // mDataSource == null to parseArguments.
    @Option(name= {"-s", "--data-source"},
            title="data source",
            description = "The data source for this virtual graph. Data sources can be added with drasator-admin data-source commands, and shared between virtual graphs.")
    public String mDataSource;

    // Holds zero to two paths: an optional options file and an optional mappings file, in that
    // order.
    @Arguments(title={"[options]", "[mappings]"},
               description = "The configuration file for the virtual graph and optionally a mappings file. "
                             + "If a --data-source option is not provided then the options argument is required. "
                             + "If the --name option is not provided, the name of the configuration file "
                             + "without the extension will be the name of the virtual graph.")
    public final List<String> mArgs = Lists.newArrayList();

    // mappings are sent to the server as the file's text content
    private String mMappings;
    // Loaded from the options file, or left empty without one; the mappings.syntax and
    // mappings.format entries added during parsing replace any values the file set for those keys.
    private Properties mOptions;
    // Either the --name value or the options file name without its extension.
    private String mFinalName;

    @Inject
    public VirtualGraphAdd(final PasswordReader theReader) {
        super(theReader);
    }

    // Parses the arguments, then adds the graph or, with --overwrite, updates it. Unchecked
    // exceptions and DrasatorException pass through unchanged, so argument errors reach the caller
    // as IllegalArgumentException; other checked exceptions such as IOException are wrapped in
    // CliException.
    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

            // Must run before the connection calls, because it fills mFinalName, mOptions and
            // mMappings, which those calls read.
            parseArguments(mDataSource == null);

            if (mOverwrite) {
                aConn.updateGraph(mFinalName, mDataSource, mDb, mOptions, mMappings);
            }
            else {
                aConn.addGraph(mFinalName, mDataSource, mDb, mOptions, mMappings);
            }
            System.out.format("Successfully added virtual graph %s%n", mFinalName);
        }
        catch (Exception e) {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
    }

    // Resets mOptions and mMappings on each call, so nothing from an earlier parse is carried
    // over.
    private void parseArguments(final boolean propertiesFileRequired) throws IOException {
        if (mArgs.size() > 2) {
            throw new IllegalArgumentException("At most two arguments are supported (options, mappings). " +
                                               "Found " + mArgs.size() + " arguments: " + mArgs);
        }

        // If a data source is expected then either the arguments can be empty or the first one points to the properties file.
        // The optional second argument points to the mappings file.
        // If there is no data source, then the first argument has to point to the properties file (always needed for virtual graph
        // options). Again, the optional second one has to point to the mappings file.
        mOptions = new Properties();
        // Stays empty when no mappings file is given, so the connection receives an empty string
        // rather than null.
        mMappings = "";
        final boolean firstArgIsPropsFile = isFirstArgPropsFile(propertiesFileRequired);
        File aMappingsFile = null;
        if (firstArgIsPropsFile) {
            // The try-with-resources block closes the stream even if Properties.load fails on a
            // malformed file.
            try (InputStream aIn = Files.newInputStream(Paths.get(mArgs.get(0)))) {
                mOptions.load(aIn);
            }
            if (mArgs.size() == 2) {
                aMappingsFile = new File(mArgs.get(1));
            }
            if (mNameOption == null) {
                // For example, "conf/myGraph.properties" gives the name "myGraph".
                mFinalName = MoreFiles.getNameWithoutExtension(Paths.get(mArgs.get(0)));
            } else {
                mFinalName = mNameOption;
            }
        } else {
            // Reached only with a data source and either no arguments or one argument not ending
            // in ".properties", which is then read as the mappings file.
            if (mArgs.size() == 1) {
                aMappingsFile = new File(mArgs.get(0));
            }
            if (mNameOption == null) {
                throw new IllegalArgumentException("Must provide --name option or options filename argument");
            }
            mFinalName = mNameOption;
        }
        if (aMappingsFile != null) {
            // Resolved only when a mappings file exists, from the --format value and the file
            // itself.
            final VirtualGraphMappingSyntax aSyntax = VirtualGraphMappingSyntax.get(mSyntax, aMappingsFile);
            mOptions.put("mappings.syntax", aSyntax.toString());
            if (aSyntax == VirtualGraphMappingSyntax.DRASATOR) {
                System.err.println("WARNING: Legacy Drasator Mapping Syntax format is no longer supported and will be dropped in a future release");
            }
            // For syntaxes other than SMS2, CliUtil.getFormat is called with a null explicit
            // format, so the RDF format is worked out from the mappings file, and its name is
            // stored as mappings.format.
            if (aSyntax != VirtualGraphMappingSyntax.SMS2) {
                RDFFormat aFormat = CliUtil.getFormat(null, aMappingsFile);
                mOptions.put("mappings.format", aFormat.name());
            }
            // The mappings file is read as UTF-8 text and sent to the server as that text.
            mMappings = Files2.toString(aMappingsFile.toPath(), Charsets.UTF_8);
        }
    }

    // Decides whether mArgs.get(0) is an options file. Without a data source, any first argument
    // counts, whatever its extension. With a data source, ["g.PROPERTIES"] gives true because the
    // check lowercases the name, ["g.sms"] gives false, and two arguments always give true.
    private boolean isFirstArgPropsFile(boolean propertiesFileRequired) {
        if (propertiesFileRequired) {
            if (mArgs.size() == 0) {
                throw new IllegalArgumentException("Missing required options filename.");
            } else {
                return true;
            }
        } else {
            switch (mArgs.size()) {
            case 0:
                return false;
            case 1:
                return mArgs.get(0).toLowerCase().endsWith(".properties");
            case 2:
                return true;
            default:
                throw new IllegalArgumentException("Too many arguments");
            }
        }
    }

}
