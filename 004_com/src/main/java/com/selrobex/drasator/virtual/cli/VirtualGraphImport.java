/*
 * Loads data into a database from one of two sources: a CSV file turned into RDF, or a relational
 * source exposed for a moment as a virtual graph. parseArgs, which connectionString triggers,
 * splits the positional arguments into the database name and the config, mappings and input files,
 * and execute reads those fields. When an input file is present, CSVMapper sends the mapped
 * statements to BatchInserter, which commits them to the target named graph in batches. Without an
 * input file, a virtual graph with a random UUID name is registered, loaded into the target graph
 * by a SPARQL ADD or COPY update, and then removed. The reported triple count is the change in
 * connection size.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DrasatorConnectionException;
import com.selrobex.drasator.virtual.api.CSVMapper;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParsers;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

@Command(name = "import", description = "Registers a new virtual graph.",
          examples = {
            "* Import all of the contents of a virtual graph with direct mappings into database myDB",
            "    $ drasator-admin virtual import myDB source.properties",
            "",
            "* Import all of the contents of a virtual graph with the mappings written in Drasator mappings syntax",
            "    $ drasator-admin virtual import myDB source.properties source.ttl",
            "",
            "* Import all of the contents of a virtual graph with the mappings written in standard R2RML Turtle syntax",
            "    $ drasator-admin virtual import --format r2rml myDB source.properties source.ttl",
            "",
            "* Import the contents of a CSV file with the given mappings",
            "    $ drasator-admin virtual import myDB mappings.ttl input.csv"
          })
public final class VirtualGraphImport extends ConnectionCommand<Void> {

	// An RDF handler that gathers statements in a set, so duplicates within one batch are stored
	// once, and writes each batch in its own transaction.
	private static class BatchInserter extends AbstractRDFHandler {
		private final Set<Statement> mGraph = new HashSet<>();
		private final Connection mConn;
		private final Function<Statement, Statement> mTarget;

		private BatchInserter(final Connection theConn, final String theTarget) {
			mConn = theConn;
			// A null target keeps each statement's context; otherwise every statement is rebuilt
			// with the target IRI as its graph.
			mTarget = theTarget == null
							? s -> s
							: s -> Values.statement(s.subject(), s.predicate(), s.object(), Values.iri(theTarget));
		}

		@Override
		public void handle(final Statement st) {
			mGraph.add(mTarget.apply(st));
			// The flush happens once the set passes one million entries, that is at 1,000,001
			// distinct statements, and end empties the set so counting starts again.
			if (mGraph.size() > 1_000_000) {
				end();
			}
		}

		/**
		 * Each call writes the current set in one begin/add/commit sequence. The set is cleared
		 * only after commit succeeds, so if add or commit throws, the statements stay in it.
		 */
		@Override
		public void end() {
			try {
				mConn.begin();
				mConn.add().graph(mGraph);
				mConn.commit();
				mGraph.clear();
			}
			catch (DrasatorException e) {
				// execute unwraps this so the DrasatorException reaches the caller.
				throw new RDFHandlerException(e);
			}
		}
	}

	@Inject
	public VirtualGraphImport(final PasswordReader theReader) {
		super(theReader);
	}

	@Option(name = {"-f", "--format"},
					description = "Format of the mappings; one of [DRASATOR, R2RML, SMS2]",
					title = "Mappings format")
	public String mSyntax = "DEFAULT";

	// Used as the context for BatchInserter, for --remove-all on CSV input, and as the TO target
	// of the update query.
	@Option(name = {"-g", "--named-graph"},
					description = "Target named graph. If no named graph is specified, the default graph will be used. This is the named graph where data will be imported into.",
					title = "named graph")
	public String mNamedGraph = Contexts.DEFAULT.toString();

	// On CSV input this removes the target graph before mapping; on relational input it turns the
	// ADD update into COPY.
	@Option(name = "--remove-all",
					type = OptionType.COMMAND,
					description = "Remove all flag. If this flag is set, all data in destination named graph will be removed "
							+ "before the import.",
					arity = 0)
	protected boolean mRemoveAll = false;
	
	/**
	 * The URL of the server to connect to
	 */
	@Option(name = "--server",
					type = OptionType.GLOBAL,
					description = "URL of Drasator Server. If this option isn't specified, it will be read from JVM argument " + "'drasator.default.cli.server'. If the JVM arg isn't set, the default value 'http://localhost:5820' is used. "
							+ "If server URL has no explicit port value, the default port value '5820' is used. " + " Example: 'drasator-admin --server http://12.34.56.78:5820 server stop' ",
					title = "server url")
	public String mServerURL;
	
	@Arguments(required = true,
					description = "The name of the database to import the data followed by a configuration file, a mappings file and an input file. When importing from an RDBMS the configuration file is required, the mappings file is optional (when absent direct mapping is used), and input file argument is not used. When importing CSV, the configuration file is optional, the mappings file and the input file (should be a valid CSV file) are required.",
					title = {"database name", "configFile", "mappingsFile", "inputFile"})
	public final List<String> mArgs = Lists.newArrayList();

	// These fields are filled by parseArgs, and a file field stays null when its argument is
	// missing.
	private String mDbName;
	private File mConfigFile;
	private File mMappingsFile;
	private File mInputFile;

	@Override
	public void execute(Connection theConn) throws DrasatorException {
		// The size is read before any removal, so the reported figure is a net change. For
		// example, 100 triples before, --remove-all, then 40 imported gives -60.
		long aInitSize = theConn.size();
		try {
			Properties aProps = new Properties();

			// The config file is optional for CSV, in which case the mapper keeps its own
			// settings.
			if (mConfigFile != null) {
				Files2.loadProperties(aProps, mConfigFile.toPath());
			}

			if (mInputFile != null) {

				// The removal is committed in its own transaction before mapping starts, so it
				// stays in effect even if the import fails afterwards.
				if (mRemoveAll) {
					theConn.begin();
					theConn.remove().context(Values.iri(mNamedGraph));
					theConn.commit();
				}
				
				CSVMapper aMapper = createCSVMapper(aProps);
				String aMappings = getMappingsString();
				// Passing the target graph makes BatchInserter put every mapped statement into it.
				RDFHandler aInserter = new BatchInserter(theConn, mNamedGraph);
				try (FileReader aReader = new FileReader(mInputFile)) {
					aMapper.map(aReader, aMappings, aInserter);
				}
			} else {
				// Relational import cannot run without connection settings, so a missing config
				// file stops it here with a NullPointerException.
				Preconditions.checkNotNull(mConfigFile, "No config file provided");
				// without a mappings file, direct mappings are used
				String aMappings = "";
				if (mMappingsFile != null) {
					VirtualGraphMappingSyntax aSyntax = VirtualGraphMappingSyntax.get(mSyntax, mMappingsFile);
					aProps.put("mappings.syntax", aSyntax.toString());

					aMappings = Files2.toString(mMappingsFile.toPath(), Charsets.UTF_8);
					if (aSyntax != VirtualGraphMappingSyntax.SMS2) {
						RDFFormat aFormat = CliUtil.getFormat(null, mMappingsFile);
						aProps.put("mappings.format", aFormat.name());
					}
				}

				// A random UUID name keeps the temporary graph apart from graphs registered under
				// chosen names.
				String aName = UUID.randomUUID().toString();
				// This admin connection is separate from theConn and is closed in the outer
				// finally block, whether or not the import succeeds.
				VirtualGraphAdminConnection aAdmin = adminConnect().as(VirtualGraphAdminConnection.class);
				try {

				try {
					// Any graph already registered under the name is dropped first. Runtime errors
					// other than authorization failures are ignored, so a name that is not
					// registered does not stop the import.
					aAdmin.removeGraph(aName);
				} catch (RuntimeException e) {
					Throwables.throwIfInstanceOf(e, DrasatorAuthorizationException.class);
				}
				aAdmin.addGraph(aName, aProps, aMappings);

				// This holds the first failure, so an error from the update takes priority over an
				// error from the cleanup removal that follows it.
				RuntimeException exception = null;
				try {
					String aQuery = String.format("%s <virtual://%s> TO <%s>", mRemoveAll ? "COPY" : "ADD", aName, mNamedGraph);
					theConn.update(aQuery).execute();
				} catch (RuntimeException e) {
					exception = e;
				} finally {
					try {
						// The temporary graph is removed whether or not the update failed, so it
						// does not stay registered.
						aAdmin.removeGraph(aName);
					} catch (RuntimeException e) {
						if (exception == null) {
							exception = e;
						}
					}
				}
				// The stored failure is rethrown only after cleanup has run.
				if (exception != null) {
					throw exception;
				}
				} finally {
					aAdmin.close();
				}
			}

			long aFinalSize = theConn.size();
			System.out.format("Successfully imported %d triples into %s%n", aFinalSize - aInitSize, mDbName);
		}
		catch (RDFHandlerException e) {
			// The cause is rethrown when it is a DrasatorException or unchecked. Otherwise the
			// handler exception is wrapped.
			Throwables.propagateIfPossible(e.getCause(), DrasatorException.class);
			throw new CliException(e);
		}
		catch (Exception e) {
			// Unchecked exceptions and DrasatorExceptions pass through unchanged, and anything
			// else is wrapped in a CliException.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new CliException(e);
		}
	}

	// Returns mappings in Drasator syntax for the CSV mapper. SMS2 is rejected, DRASATOR text is
	// passed through, and other syntaxes are parsed as RDF and rewritten.
	private String getMappingsString() throws Exception {
		VirtualGraphMappingSyntax aSyntax = VirtualGraphMappingSyntax.get(mSyntax, mMappingsFile);
		if (aSyntax == VirtualGraphMappingSyntax.SMS2) {
			throw new IllegalArgumentException("CSV import does not support SMS2 mapping syntax.");
		}
		else if (aSyntax == VirtualGraphMappingSyntax.DRASATOR) {
			return Files2.toString(mMappingsFile.toPath(), Charsets.UTF_8);
		}
		else {
			// R2RML and other RDF syntaxes are parsed with the format found for the file and
			// written back out as Drasator mappings text.
			RDFFormat aMappingsFormat = CliUtil.getFormat(null, mMappingsFile);
			try (FileInputStream aIn = new FileInputStream(mMappingsFile)) {
				// The base IRI resolves any relative IRIs in the mappings file.
				Set<Statement> aMappingsModel = RDFParsers.read(aIn, aMappingsFormat, ParserOptions.baseIRI("tag:drasator:api:"));
				return DrasatorMappings.write(aMappingsModel);
			}
		}
	}

	// A setting is applied only when its key is present; otherwise the mapper keeps its own
	// default.
	private static CSVMapper createCSVMapper(final Properties aProps) {
		CSVMapper aMapper = new CSVMapper();
		if (aProps.containsKey("csv.separator")) {
			aMapper.setSeparator(toChar(aProps.getProperty("csv.separator")));
		}
		if (aProps.containsKey("csv.quote")) {
			aMapper.setQuote(toChar(aProps.getProperty("csv.quote")));
		}

		if (aProps.containsKey("csv.escape")) {
			aMapper.setEscape(toChar(aProps.getProperty("csv.escape")));
		}

		if (aProps.containsKey("csv.header")) {
			// Only the value "true", in any letter case, turns the header on; "yes" or "1" give
			// false.
			aMapper.setHeader(aProps.getProperty("csv.header", "true").equalsIgnoreCase("true"));
		}

		if (aProps.containsKey("csv.skip.empty")) {
			aMapper.setSkipEmpty(aProps.getProperty("csv.skip.empty", "true").equalsIgnoreCase("true"));
		}

		if (aProps.containsKey("csv.hash.algorithm")) {
			// When the key is present, its value is passed to the mapper unchanged.
			aMapper.setHashAlgorithm(aProps.getProperty("csv.hash.algorithm", "SHA1"));
		}

		return aMapper;
	}
	
	@Override
	protected String connectionString() {
		parseArgs();

		return mServerURL == null && mDbName != null && mDbName.contains("://")
				? mDbName
				: getServerURL(mServerURL) + '/' + mDbName;
	}
	
	// The arguments are parsed only once, guarded by mDbName being null. The second argument
	// counts as a config file only if it ends in ".properties"; otherwise the iterator steps back
	// so that argument becomes the mappings file. For example, "myDB mappings.ttl input.csv" gives
	// no config, and "myDB source.properties source.ttl" gives no input file. With fewer than two
	// arguments, the second next() throws NoSuchElementException.
	private void parseArgs() {
		if (mDbName == null) {
			ListIterator<String> i = mArgs.listIterator();
			mDbName = i.next();
			String arg = i.next();
			if (arg.endsWith(".properties")) mConfigFile = new File(arg);
			else i.previous();
			if (i.hasNext()) mMappingsFile = new File(i.next());
			if (i.hasNext()) mInputFile = new File(i.next());
		}
	}

	private static char toChar(final String value) {
		// Separator, quote and escape must each be exactly one character; "" or "\t" written as
		// two characters both fail here with IllegalArgumentException.
		Preconditions.checkArgument(value.length() == 1, "Expecting a single character but got '%s'", value);
		return value.charAt(0);
	}
	
	// Builds an admin connection to the same server as the data connection, with either user and
	// password or Kerberos credentials, and maps known failures to CliException messages.
	private AdminConnection adminConnect() throws DrasatorException {
		String aServer = connectionString();
		if (aServer.startsWith("embed://system/")) {
			aServer = "embed://system/";
		}
		
		 AdminConnectionConfiguration aAdminConnectionConfiguration = AdminConnectionConfiguration.toServer(aServer);
		    
		    if (!mUseKrb5) {
	    		PasswordAuthentication aUserPW = getCredentials(aServer, "admin");
		        aAdminConnectionConfiguration = aAdminConnectionConfiguration.credentials(aUserPW.getUserName(), new String(aUserPW.getPassword()));    		
		    } else {
		    	aAdminConnectionConfiguration.set(LoginConnectionConfiguration.KRB5_REVERSE_DNS, !mKrb5DisableReverseDns);
	    		aAdminConnectionConfiguration = aAdminConnectionConfiguration.credentials(ConnectionCredentials.getKrb5Credential());
		    } 
		    
	    try {
			return aAdminConnectionConfiguration.connect();
	    } catch (DrasatorException e) {
	    	// Authentication failures, direct or one level down, give "auth.failed". A
	    	// ConnectException as the cause, or one level below a Drasator cause, or a
	    	// NoHttpResponseException identified by class simple name, gives
	    	// "admin.connect.failed". Anything else is rethrown as it is.
	    	if (e instanceof DrasatorAuthenticationException || e.getCause() instanceof DrasatorAuthenticationException) {
	    		throw new CliException(get("auth.failed"));
	    	} else if (e.getCause() instanceof ConnectException
	    			|| (e.getCause() instanceof DrasatorException || e.getCause() instanceof DrasatorConnectionException) 
	    			&& e.getCause().getCause() instanceof ConnectException) {
	    		throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
	    	} else if (e.getCause() != null && e.getCause().getClass().getSimpleName().equals("NoHttpResponseException")) {
	    		throw new CliException(get("admin.connect.failed", aServer, e.getCause().getMessage()));
	        } else {
	            throw e;
	        }
	    }
	}
}
