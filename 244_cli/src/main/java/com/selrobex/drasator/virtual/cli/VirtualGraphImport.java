/*
 * Implements the virtual graph import command, which loads data into a database from a relational
 * source, a delimited or JSON file, or an external compute platform. The positional arguments are
 * interpreted only in parseArgs, which runs from connectionString. That call fills mDbName,
 * mConfigFile, mMappingsFile, mInputFile and mProperties, and execute relies on all of them.
 * execute then takes one of three paths: a compute import when a compute source is given, a local
 * file import when an input file exists, or otherwise a graph import from a data source. Each path
 * may first clear the target named graph. Failures are rewrapped as CliException with file or
 * source context, except security exceptions.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.admin.ComputeAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection.InputFileType;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.MoreFiles;
import com.google.inject.Inject;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.MalformedQuery;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Command(
	name = "import", description = "Imports (aka materializes) data from a database or file (delimited or JSON) into Drasator.",

	examples = {
		"* Import all of the contents of a virtual graph with direct mappings into database myDB",
		"    $ drasator-admin virtual import myDB source.properties",
		"",
		"* Import all of the contents of a virtual graph with the mappings written in Drasator mappings syntax",
		"    $ drasator-admin virtual import myDB source.properties source.sms",
		"",
		"* Import all of the contents of a virtual graph with the mappings written in standard R2RML Turtle syntax",
		"    $ drasator-admin virtual import --format r2rml myDB source.properties source.ttl",
		"",
		"* Import the contents of a CSV file with the given mappings",
		"    $ drasator-admin virtual import myDB mappings.sms input.csv",
		"",
		"* Import the contents of a CSV file with generated mappings",
		"    $ drasator-admin virtual import myDB source.properties input.csv",
		"",
		"* Import the contents of a JSON file with the given mappings",
		"    $ drasator-admin virtual import --format sms myDB mappings.sms input.json",
		"",
		"* Import the contents of a CSV file into a non-default graph",
		"    $ drasator-admin virtual import --named-graph urn:imports:people myDB source.properties mappings.sms input.csv"
	}
)
public final class VirtualGraphImport extends ConnectionCommand<Void> {

	// Passed to importGraph on the compute graph path and on the database path; the file import
	// paths do not use it.
	@Option(name = { "-s" , "--data-source"}, title = "data source",
			description = "The data source for this import. Data sources can be added with drasator-admin data-source commands.")
	public String mDataSource;

	// The value "DEFAULT" is resolved together with the mappings file by
	// VirtualGraphMappingSyntax.get on every path, so the chosen syntax can depend on the mappings
	// file when the option is left unset.
	@Option(name = {"-f", "--format"}, description = "Format of the mappings; one of [R2RML, SMS]. Use this command-line option instead of setting the mappings.syntax option in the options file.", title = "Mappings format")
	public String mSyntax = "DEFAULT";
	
	// The compute paths and the database path pass this to the server as a string. Removal and the
	// local file import convert it to an IRI with Values.iri first.
	@Option(name = {"-g", "--named-graph"}, description = "Target named graph. If no named graph is specified, the default graph will be used. This is the named graph where data will be imported into.", title = "named graph")
	public String mNamedGraph = Contexts.DEFAULT.toString();
	
	// The compute and local file paths clear the graph themselves, in a separate committed
	// transaction. The database path passes the flag to importGraph, and the compute graph path
	// does both.
	@Option(name = "--remove-all", type = OptionType.COMMAND, description = "Remove all flag. If this flag is set, all data in destination named graph will be removed before the import.", arity = 0)
	protected boolean mRemoveAll = false;

	// When this is unset and the database name contains "://", connectionString uses the database
	// name as the whole connection string.
	@Option(name = "--server", type = OptionType.GLOBAL, description = "URL of Drasator Server. If this option isn't specified, it will be read from JVM argument 'drasator.default.cli.server'. If the JVM arg isn't set, the default value 'http://localhost:5820' is used. If server URL has no explicit port value, the default port value '5820' is used.  Example: 'drasator-admin --server http://203.0.113.78:5820 server stop' ", title = "server url")
	public String mServerURL;
	
	// A non-null, non-empty value selects the compute path. If the value names an existing file,
	// that file's lines are sent instead of the name.
	@Option(name = {"-c", "--compute"}, title = "compute source",
			description = "The compute source for this import. If provided, materialization of data will be processed on this compute server. The compute source should be the name of the data source when the external compute platform is Databricks. For emr-serverless as an external compute platform, this should be the file path containing the required properties for emr-serverless.")
	public String mComputeSource;

	// Used only by the compute graph import, which has no input file.
	@Option(name = {"-pc", "--partition-column"}, title = "partition column",
			description = "The name of the partition column, to be specified in case of databricks JDBC connection.")
	public String mPartitionColumn;

	// Holds at least two entries: the database name first, then optionally a ".properties" file,
	// then a mappings file and/or an input file, as sorted out by parseArgs.
	@Arguments(required = true,
		description = "The name of the database to import the data followed by a configuration file, a mappings file and an input file. " +
						"When importing from an RDBMS the configuration file is required, the mappings file is optional (when absent direct mapping is used), and " +
						"input file argument is not used. " +
						"When importing CSV, the configuration file is optional, the mappings file and the input file (should be a valid CSV file) are required.",
			title = {"database name", "configFile", "mappingsFile", "inputFile"})
	public final List<String> mArgs = Lists.newArrayList();
	
	// Set once from the first argument. A non-null value makes parseArgs skip the positional
	// parsing on a repeat call.
	private String mDbName;
	private File mConfigFile;
	private File mMappingsFile;
	private File mInputFile;
	// Loaded from the config file, then given "mappings.syntax" and "mappings.format" entries by
	// the import paths before being sent to the server.
	private final Properties mProperties = new Properties();

	// Decides whether a single trailing argument counts as an input file. KNOWN_EXTS rejects a
	// database name that ends in any of these extensions.
	public static final ImmutableSet<String> DATA_FILE_EXTS = ImmutableSet.of("csv", "tsv", "txt", "dat", "data", "json");
	public static final ImmutableSet<String> PROPERTIES_EXT = ImmutableSet.of("properties");
	public static final ImmutableSet<String> MAPPING_EXTs = ImmutableSet.of("ttl","rq","sms","sms2");
	public static final ImmutableSet<String> KNOWN_EXTS = ImmutableSet.<String>builder().addAll(DATA_FILE_EXTS).addAll(PROPERTIES_EXT).addAll(MAPPING_EXTs).build();

	@Inject
	public VirtualGraphImport(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void execute(Connection theConn) throws DrasatorException {
		try (AdminConnection admin = theConn.admin()) {
			Stopwatch w = Stopwatch.createStarted();
			// An empty compute source falls through to the file or database path, just like a
			// missing one.
			if (mComputeSource != null && !mComputeSource.isEmpty()) {
				try {
					// Clearing is committed on its own before the import starts, so the graph
					// stays cleared even if the import then fails.
					if (mRemoveAll) {
						theConn.begin();
						theConn.remove().context(Values.iri(mNamedGraph));
						theConn.commit();
					}
					VirtualGraphMappingSyntax syntax = VirtualGraphMappingSyntax.get(mSyntax, mMappingsFile);
					// With a mappings file, compute imports accept only SMS2. With no mappings
					// file, any resolved syntax is allowed.
					if (mMappingsFile != null && syntax != VirtualGraphMappingSyntax.SMS2) {
						throw new CliException("Only SMS mapping file format is supported for external compute based imports");
					}
					ComputeAdminConnection aComputeAdminConnection = admin.as(ComputeAdminConnection.class);
					//for emr-serverless, the compute source value is the file path containing the required properties
					//the contents of the compute source file should be provided to the server.
					String externalCompute = mComputeSource;
					if (mComputeSource != null) {
						File computeFile = new File(mComputeSource);
						// If the file has the lines "a=1" and "b=2", externalCompute becomes
						// "a=1;b=2". A value that is not a file is sent unchanged. Read errors
						// raised as RuntimeException while streaming are rewrapped with the file's
						// path.
						if (computeFile.isFile()) {
							try (Stream<String> aLines = Files.lines(Paths.get(mComputeSource))) {
								externalCompute = aLines.collect(Collectors.joining(";"));
							}
							catch (RuntimeException e) {
								throw new CliException("Error reading compute properties file '" + computeFile.getAbsolutePath() + "'. " + e.getMessage(), e);
							}
						}
					}
					if (mInputFile != null) {
						// This returns null when there is no mappings file. It may also add syntax
						// and format entries to mProperties before they are sent.
						String mappingsString = getMappingsString(syntax, mProperties);
						String ext = com.google.common.io.Files.getFileExtension(mInputFile.getName());
						// The extension is compared case-insensitively, so "people.JSON" gives
						// JSON. Any other extension, or none at all, gives DELIMITED.
						InputFileType fileType = "json".equals(ext.toLowerCase()) ? InputFileType.JSON : InputFileType.DELIMITED;
						aComputeAdminConnection.importFile(theConn.name(), mappingsString, mProperties, mNamedGraph,
								mInputFile.getAbsolutePath(), fileType, externalCompute);
					}
					else {
						// The syntax is always recorded here. The mappings are sent as raw text,
						// or as an empty string when no mappings file was given.
						mProperties.put("mappings.syntax", syntax.toString());
						String aMappings = "";
						if (mMappingsFile != null) {
							aMappings = Files2.toString(mMappingsFile.toPath(), Charsets.UTF_8);
						}
						aComputeAdminConnection.importGraph(theConn.name(), mDataSource, mProperties,
								aMappings, mNamedGraph, mPartitionColumn, externalCompute, mRemoveAll);
					}
				}
				catch (Exception e) {
					// Security failures pass through unwrapped. Otherwise the message and cause are
					// carried over, and the outer catch then wraps this again with the file or source context.
					Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
					throw new CliException(e.getMessage(), e);
				}
				finally {
					// Runs after the compute import whether it succeeded or failed.
					theConn.rollback();
				}
			}
			else if (mInputFile != null) {
				//import of a csv/json local file
				try {
					if (mRemoveAll) {
						theConn.begin();
						theConn.remove().context(Values.iri(mNamedGraph));
						theConn.commit();
					}
					VirtualGraphAdminConnection vgConn = admin.as(VirtualGraphAdminConnection.class);
					VirtualGraphMappingSyntax syntax = VirtualGraphMappingSyntax.get(mSyntax, mMappingsFile);
					// This only warns; the import still goes ahead with the legacy syntax.
					if (syntax == VirtualGraphMappingSyntax.DRASATOR) {
						System.err.println("WARNING: Legacy Drasator Mapping Syntax format is no longer supported and will be dropped in a future release");
					}
					String mappingsString = getMappingsString(syntax, mProperties);
					String ext = com.google.common.io.Files.getFileExtension(mInputFile.getName());
					InputFileType fileType = "json".equals(ext.toLowerCase()) ?
							InputFileType.JSON : InputFileType.DELIMITED;
					// Unlike the compute path, this sends the File itself and the named graph as
					// an IRI.
					vgConn.importFile(theConn.name(), mProperties, mappingsString, Values.iri(mNamedGraph), mInputFile, fileType);
				}
				finally {
					theConn.rollback();
				}
			}
			else {
				//import of a rdbms db
				VirtualGraphMappingSyntax aSyntax = VirtualGraphMappingSyntax.get(mSyntax, mMappingsFile);
				// For the database path, the syntax is always recorded, while the format is
				// recorded only for non-SMS2 mappings, detected from the mappings file by
				// CliUtil.getFormat.
				mProperties.put("mappings.syntax", aSyntax.toString());

				if (aSyntax == VirtualGraphMappingSyntax.DRASATOR) {
					System.err.println("WARNING: Legacy Drasator Mapping Syntax format is no longer supported and will be dropped in a future release");
				}
				String aMappings = "";
				if (mMappingsFile != null) {
					aMappings = Files2.toString(mMappingsFile.toPath(), Charsets.UTF_8);
					if (aSyntax != VirtualGraphMappingSyntax.SMS2) {
						RDFFormat aFormat = CliUtil.getFormat(null, mMappingsFile);
						mProperties.put("mappings.format", aFormat.name());
					}
				}
				VirtualGraphAdminConnection aAdmin = admin.as(VirtualGraphAdminConnection.class);
				// No local removal happens here; clearing the graph is left to the server through
				// mRemoveAll.
				aAdmin.importGraph(theConn.name(), mDataSource, mProperties, aMappings, mNamedGraph, mRemoveAll);
			}

			// The elapsed time covers the whole chosen branch, graph removal included, and is
			// printed only when no exception was thrown.
			final long duration = w.elapsed(TimeUnit.MILLISECONDS);

			System.out.printf("Import completed successfully in %s.%n", DurationFormat.LONG.format(duration));
		}
		catch (RDFHandlerException e) {
			// Rethrows the cause directly if it is a DrasatorException or unchecked; otherwise
			// wraps the handler exception itself.
			Throwables.propagateIfPossible(e.getCause(), DrasatorException.class);
			throw new CliException(e);
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
			// A parse error is blamed on the mappings file only when one was given, and only when
			// it is the exception itself or its direct cause; deeper causes fall through to the
			// general messages.
			if (mMappingsFile != null && (e instanceof InvalidRDF ||
				e.getCause() instanceof InvalidRDF ||
				e instanceof MalformedQuery ||
				e.getCause() instanceof MalformedQuery ||
				e instanceof ParseException ||
				e.getCause() instanceof ParseException)) {
				throw new CliException("Invalid RDF in mappings file' " + mMappingsFile.getAbsolutePath() + "'. " + e.getMessage(), e);
			}
			// The message follows the branch taken. For example, with config file "db1.properties"
			// and no input file or compute source, the message reads "Error importing into myDB
			// for source db1. ...".
			String errorMsg = "";
			if (mComputeSource != null) {
				if (mInputFile != null) {
					errorMsg = "Error importing file '" + mInputFile.getAbsolutePath() + "'. " + e.getMessage();
				}
				else {
					errorMsg = "Error importing into " + mDbName + " for compute source " + mComputeSource + ". " + e.getMessage();
				}
			}
			else if (mInputFile != null) {
				errorMsg = "Error importing file '" + mInputFile.getAbsolutePath() + "'. " + e.getMessage();
			}
			else {
				errorMsg = "Error importing into " + mDbName + " for source " + MoreFiles.getNameWithoutExtension(mConfigFile.toPath()) + ". " + e.getMessage();

			}
			throw new CliException(errorMsg, e);
		}
	}

	// Returns null when there is no mappings file. R2RML and DRASATOR return the file text and
	// record the detected RDF format. SMS2 returns the file text with no format entry. Each case
	// except default also records the resolved syntax.
	private String getMappingsString(final VirtualGraphMappingSyntax syntax, Properties properties) throws Exception {
		if (mMappingsFile == null) {
			return null;
		}
		switch (syntax) {
			case R2RML:
			case DRASATOR: {
				RDFFormat aFormat = CliUtil.getFormat(null, mMappingsFile);
				properties.put("mappings.format", aFormat.name());
				break;
			}
			case SMS2: {
				break;
			}
			// Any other syntax: the file is parsed as RDF in the format detected for it, then
			// rewritten in Drasator mappings syntax and declared as SMS1 in Turtle. This branch
			// returns early, so the properties set below are never written over.
			default: {
				// force to SMS1 syntax with Turtle format
				properties.put("mappings.syntax", VirtualGraphMappingSyntax.DRASATOR.toString());
				properties.put("mappings.format", RDFFormats.TURTLE.name());
				RDFFormat aMappingsFormat = CliUtil.getFormat(null, mMappingsFile);
					try (FileInputStream aIn = new FileInputStream(mMappingsFile)) {
					// The tag base IRI resolves any relative IRIs in the mappings file during
					// parsing.
					Set<Statement> aMappingsModel = RDFParsers.read(aIn, aMappingsFormat, ParserOptions.baseIRI("tag:drasator:api:"));
					return DrasatorMappings.write(aMappingsModel);
				}
			}
		}
		// Reached only by the R2RML, DRASATOR and SMS2 cases, so the resolved syntax is recorded
		// unchanged for them.
		properties.put("mappings.syntax", syntax.toString());
		return Files2.toString(mMappingsFile.toPath(), Charsets.UTF_8);
	}

	@Override
	protected String connectionString() {
		parseArgs();
		verifyArgs();
		if (mServerURL == null && mDbName != null && mDbName.contains("://")) {
			return mDbName;
		}
		return getServerURL(mServerURL) + "/" + mDbName;
	}

	// Can be called more than once: positional parsing runs only while mDbName is null, but the
	// final sufficiency check runs on every call.
	private void parseArgs() {
		try {
			if (mDbName == null) {
				int count = mArgs.size();
				if (count < 2) {
					throw new CliException("Minimum of two arguments required");
				}
				int i = 0;
				mDbName = mArgs.get(i++);
				// database name cannot look like a filename
				for (String extension : KNOWN_EXTS) {
					if (mDbName.toLowerCase().endsWith("." + extension)) {
						throw new CliException("First argument must be database name. Found: " + mDbName);
					}
				}
				String arg = mArgs.get(i);
				// The suffix check is case-sensitive. The index moves past the config file only
				// after it has loaded, so a failed load never shifts the remaining arguments.
				if (arg.endsWith(".properties")) {
					mConfigFile = new File(arg);
					if (!mConfigFile.exists()) {
						throw new CliException("Options file not found: " + mConfigFile.getAbsolutePath());
					}
					try {
						Files2.loadProperties(mProperties, mConfigFile.toPath());
						i++;
					}
					catch (RuntimeException e) {
						throw new CliException(
							"Error reading options file '" + mConfigFile.getAbsolutePath() + "'. " + e.getMessage(), e);
					}
				}
				// Exactly two arguments remaining means mappings file then input file. For
				// example, "myDB m.sms in.csv" gives i=1 and count=3.
				if (count - i == 2) {

					mMappingsFile = new File(mArgs.get(i++));
					mInputFile = new File(mArgs.get(i));
				}
				else {
					// check to see if any options start with csv prefix
					boolean csvOpt = mProperties.entrySet().stream().anyMatch(entry -> ((String) entry.getKey()).startsWith("csv"));
					if (count - i == 1) {
						String fileName = mArgs.get(i).toLowerCase();
						boolean dataFileExt = DATA_FILE_EXTS.stream().anyMatch(ext -> fileName.endsWith("." + ext));
						// For example, "myDB source.properties input.csv" takes input.csv as the
						// input file, while "myDB source.properties source.ttl" takes source.ttl
						// as the mappings file.
						if (csvOpt || dataFileExt) {
							// remaining argument must be an input file
							mInputFile = new File(mArgs.get(i));
						}
						else { // must be a mappings file
							mMappingsFile = new File(mArgs.get(i));
						}
					}
					else {
						// With no arguments left, a database import needs nothing more, but CSV
						// options in the config demand an input file.
						if (csvOpt) {
							throw new CliException("Not enough arguments CSV import. Must provide input file.");
						}
					}
				}
			}
			// Need an input file or a config file unless a compute source is given
			if (mComputeSource == null && mInputFile == null && mConfigFile == null) {
				// For example, "myDB m.sms" with no compute source ends here: m.sms becomes the
				// mappings file, and there is neither an input file nor a config file.
				throw new CliException(
						"Not enough arguments. Must provide database name and at least one of config file and/or input file.");
			}
		}
		catch (Exception e) {
			// DrasatorExceptions and unchecked exceptions are rethrown as they are. Anything else
			// is wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new CliException(e);
		}
	}

	// The input file's existence is not checked for compute imports, which send only its absolute
	// path to the server.
	private void verifyArgs() {
		if (mMappingsFile != null && !mMappingsFile.exists()) {
			throw new CliException("Mappings file not found: " + mMappingsFile.getAbsolutePath());
		}
		if ((mComputeSource == null || mComputeSource.isEmpty()) && mInputFile != null && !mInputFile.exists()) {
			throw new CliException("Input file not found: " + mInputFile.getAbsolutePath());
		}
	}
}
