/*
 * Implements the "resolve" subcommand, which runs unsupervised entity resolution over the results
 * of a SPARQL query and writes match edges into a target named graph. connectionString parses the
 * positional arguments and fills the query, IRI-field, target-graph and file fields, and execute
 * then reads them. execute dereferences mFile, so connectionString must have run with arguments
 * first. execute loads optional configuration properties and takes the query text either from a
 * file or through CliUtil.storedQueryString. It expands a compute-properties file into one string,
 * calls resolveEntities, and prints the elapsed time.
 */
package com.selrobex.drasator.entityresolution.cli;

import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.ParameterizedQueryCommand;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ReasonableConnectionCommand;
import com.selrobex.drasator.enityresolution.api.EntityResolutionConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Command(name = "resolve", description = "Resolve the entities. Creates the edge between duplicate entities. " +
        "It is recommended to use external compute for this functionality" +
        "by using --compute option.", examples = {"* Resolve the entities with the default settings. " +
        "Please refer to the documentation for a complete query example"
        , "    $ drasator entity-resolution resolve myDB \"select * { " +
    " ?person a :Person ; … }\" \"person\" " +
    "\"test:myTargetNamedGraph\""
    , ""
        , "* Use external compute to resolve the entities. Please refer to the documentation for a complete query example"
        , "    $ drasator entity-resolution resolve myDb \"select * { " +
    " ?person a :Person ; … }\" \"person\" " +
    "\"test:myTargetNamedGraph\" -c my_external_compute_datasource_name"
        , ""
        , "* Use external compute to resolve the entities with score. Please refer to the documentation for a complete query example"
        , "    $ drasator entity-resolution resolve myDb \"select * { " +
        " ?person a :Person ; … }\" \"person\" " +
        "\"test:myTargetNamedGraph\" -c my_external_compute_datasource_name -i true"
        , ""})
public class EntityResolutionResolveEntitiesCmd extends ReasonableConnectionCommand<Void> {

    // connectionString reads these by index in the order database, query, iri, target-named-graph,
    // and ignores any values past the fourth.
    @Arguments(description = "The name of the database or the full connection string of the database to connect to. " +
            "If only the name is provided, the default server URL will be prepended " +
            "to the name of the database in order to construct the connection string. " +
            "Connection parameters such as ';reasoning=true' can be included in the provided " +
            "database name. Connection parameters specified like this can be overridden by specific " +
            "options on the command. The default server URL will be read from the JVM argument " +
            "'drasator.default.cli.server'. If the JVM argument is not set, the default value " +
            "'http://localhost:5820' is used. If the server URL has no explicit port value, the " +
            "default port value '5820' is used. " +
            " To use a secure connection, you should specify the " +
            "full connection string and postfix 's' to the protocol, e.g. https." +
            "\nThe subsequent arguments are the SPARQL query to execute, the name of the IRI field " +
            "in the SPARQL query representing the entity to resolve, and the target named graph. " +
            "The entity resolution process will run on the results of this SPARQL query " +
            "for the entity represented by the IRI field and will write the results " +
            "to the target named graph.", required = true,title = { "database", "query", "iri", "target-named-graph" }

    )
    public final List<String> mArgs = Lists.newArrayList();

    /**
     * External compute data source name, or the path of a file holding the compute properties.
     */
    @Option(name = {"-c", "--compute"}, title = "compute source", description = "The external compute data source for the entity resolution. " +
            "If provided, the entity resolution process will run on compute server and will write the results to the Drasator. " +
            "The compute source should be the name of the data source when the external compute platform is Databricks. " +
            "For emr-serverless as an external compute platform, this should be the file path containing the required properties for " +
            "emr-serverless. If not provided, entity resolution will run inside the drasator process and is only recommended for " +
            "smaller graphs i.e. having less than 100K triples.")
    public String mComputeSource;

    /**
     * Provide the optional edge label for entity resolution to be used when the graph is written to Drasator.
     */
    @Option(name = {"-e", "--edge-type"},
            description = "Entity resolution will create an edge of this type in the output " +
                    "to link the duplicate entities. If not provided, it will generate an edge of type " +
                    "tag:drasator:api:entityMatch.",
            title = "edge type")
    public String mEdgeLabel = "tag:drasator:api:entityMatch";

    /**
     * Include the match score in the entity resolution output.
     */
    @Option(name = {"-i", "--include-score"},
            description = "Include the score in the entity resolution output. If not provided, " +
                    "the result will not include the score. This is only supported with compute option.",
            title = "include score")
    public boolean mIncludeScore = false;

    /**
     * Provide the optional configuration properties file for entity resolution
     */
    @Option(name = {"-f", "--properties file"},
            description = "The properties file for the entity resolution configuration." +
                    " If not provided, entity resolution will run on default configurations",
            title = "er config properties")
    public String mPropertyFile;

    // Caches the derived connection string, so once it is non-null connectionString returns it
    // without reparsing the arguments.
    public String mDbName;
    // Assigned only in connectionString, and execute later replaces mQuery with the resolved query
    // text.
    private String mQuery, mIRIFieldNameInQueryResults, mTargetNamedGraph;
    // The query argument interpreted as a path, and execute's exists() check decides between file
    // and inline or stored query.
    private File mFile;

    @Inject
    public EntityResolutionResolveEntitiesCmd(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
    }

    @Override
    public void execute(final Connection theConnection) throws DrasatorException {
        // The timer starts before the properties and compute files are read, so the reported
        // duration includes that I/O.
        Stopwatch w = Stopwatch.createStarted();
        Properties erProperties = new Properties();
        try {
            // A null or empty path leaves erProperties empty, and that empty object is still
            // passed to resolveEntities.
            if(mPropertyFile != null && !mPropertyFile.isEmpty()) {
                Path aPropsFile = Paths.get(mPropertyFile);
                try (InputStream aPropsStream = Files.newInputStream(aPropsFile)) {
                    erProperties.load(aPropsStream);
                }
            }
        }
        catch(IOException ioex) {
            // The message carries only the configured path, not the IOException itself.
            throw new CliException("Unable to read configuration file: " + mPropertyFile);
        }
        try {
            // The same connection is viewed through the entity-resolution API, so no second
            // connection is opened.
            final EntityResolutionConnection entityResolutionConnection =
                    theConnection.as(EntityResolutionConnection.class);

            // For example, the argument "q.sparql" naming an existing file is read as the query,
            // while text such as "select * {...}" goes to CliUtil.storedQueryString, whose result
            // becomes mQuery.
            if (mFile.exists()) {
                mQuery = ParameterizedQueryCommand.readQueryString(this.mFile, null);
            } else {
                mQuery = CliUtil.storedQueryString(mQuery, theConnection);
            }
            // When mComputeSource is null it is passed through unchanged to resolveEntities.
            if (mComputeSource != null) {
                File computeFile = new File(mComputeSource);
                // a compute source naming a file is replaced by its lines joined with ';'
                if (computeFile.isFile()) {
                    try {
                        // For example, lines "a=1" and "b=2" become "a=1;b=2", and
                        // try-with-resources closes the file stream after collecting.
                        try (Stream<String> aLines = Files.lines(Paths.get(mComputeSource))) {
                            mComputeSource = aLines.collect(Collectors.joining(";"));
                        }
                    } catch (RuntimeException ex) {
                        throw new CliException("Error reading compute properties file '" +
                                computeFile.getAbsolutePath() + "'. " + ex.getMessage(), ex);
                    }
                }
            }
            // The target graph comes first, then the query and IRI field, and the type is fixed to
            // UNSUPERVISED. mIncludeScore is passed whether or not a compute source is set.
            entityResolutionConnection.resolveEntities(mTargetNamedGraph, mQuery, mIRIFieldNameInQueryResults, mComputeSource, mEdgeLabel, EntityResolutionType.UNSUPERVISED, mIncludeScore,erProperties);

            // Milliseconds are rendered in human-readable form by DurationFormat.LONG.
            final long duration = w.elapsed(TimeUnit.MILLISECONDS);
            System.out.printf("Resolve completed successfully in %s.%n", DurationFormat.LONG.format(duration));
        }
        catch(Exception e) {
            if (e.getCause() != null) {
                throw new CliException(e.getCause());
            } else {
                throw new CliException(e.getMessage());
            }
        }
    }

    // The first call with arguments parses them and sets mDbName, and later calls return the
    // cached value.
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        } else if (!mArgs.isEmpty()){
            mDbName = mArgs.get(0);
            // Fewer than four arguments fail here, and mDbName has already been set from the first
            // argument before this check.
            if(mArgs.size() <= 3) {
                throw new DrasatorException("\"database\",\"query\",\"iri\" and \"target-named-graph\" are required arguments");
            }
            mQuery = mArgs.get(1);
            // A File is built even when the text is an inline query, and execute's existence test
            // tells the two apart.
            mFile = new File(mQuery);
            mIRIFieldNameInQueryResults = mArgs.get(2);
            mTargetNamedGraph = mArgs.get(3);

        }
        // When mArgs is empty and nothing was cached, the method returns null.
        return mDbName;
    }
}
