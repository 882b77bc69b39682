/*
 * Writes a database's RDF to standard output, to a local file, or to a file on the server.
 * connectionString parses the positional arguments, caches the database name and records an
 * optional output file in mFile and mIsFile. execute relies on those fields: it picks the RDF
 * format, optionally wraps it in a compression, selects the graphs and drives an Exporter from the
 * connection. Failures are reported as CliException, and a file stream opened here is closed in
 * the finally block while System.out is left open. Two protected hooks let subclasses change how
 * the exporter is configured.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "export",
         description = "Exports the contents of a database in RDF.",
         discussion = "Exports the database in the specified format to the specified output file, else to STDOUT. By default, only the " +
		         "default graph will be exported.  To export the entire database, or a specific set of named graphs, use the -g/--named-graph parameter to specify the graphs to export. If no format is specified, the format is determined from the output file name;" +
         " otherwise, TURTLE is the default. " +
		         "Exports of large databases should be performed on the server using the --server-side flag.  This will save the RDF using the specified format " +
		         "in the export directory for the server.  The default server export directory is '.exports' in your $DRASATOR_HOME but can be changed via 'export.dir' in the drasator.properties file.",
         examples = {"* Export the database 'myDb' as NTRIPLES:",
                     "    $ drasator data export --format NTRIPLES myDb",
                     "",
                     "* Export the entire database 'myDb' to a file in TURTLE:",
                     "    $ drasator data export --named-graph ALL -- myDb export.ttl",
                     "",
                     "* Export two named graphs of the database 'myDb' as TRIG:",
                     "    $ drasator data export --named-graph http://examples.org/graph1 http://examples.org/graph2 --format TRIG myDb",
                     "",
                     "* Export the database 'myDb' to a file in TURTLE:",
                     "    $ drasator data export myDb export.ttl",
                     "",
                     "* Export the database 'myDb' to a gzipped file in TURTLE:",
                     "    $ drasator data export myDb export.ttl.gz",
                     "",
                     "* Export the database 'myDb' as TRIG to a file on the server",
                     "    $ drasator data export --format TRIG --server-side myDb"})
public class Export extends ConnectionCommand<Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(Export.class);

	// Used when neither -f nor the output file name decides the format.
	public static final RDFFormat DEFAULT_FORMAT = RDFFormat.TURTLE;

	@Option(name = {"-f", "--format"},
	        description = "RDF Format [NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS] for the exported data.",
	        title = "RDF Format")
	public String mFormat;
	
	@Option(name = "--compression",
            description = "Compression formot [GZIP, BZ2] for the exported data.",
            title = "Compression")
    public String mCompression;

	// Entries ALL and DEFAULT, in any letter case, map to the special contexts; every other
	// non-empty entry is parsed as a URI.
	@Option(name = {"-g", "--named-graph"},
	        description = "Named graph(s) to export.  Multiple options are separated by whitespaces, " +
			        "e.g., '-g \"urn:context1 urn:context2\"'. The keyword ALL can be used if all named graphs in the db are desired, and the keyword DEFAULT can be used to export the default graph. When used as the last option, values" +
			        " should be followed by '--' to denote the end of the named graphs.\"",
	        title = "export named graph(s)",
	        arity = Integer.MAX_VALUE)
	public List<String> mGraph;

	// Cannot be combined with a second positional argument; execute rejects that pair before doing
	// any work.
	@Option(name = {"-s", "--server-side"},
	        description = "Export the data to the server",
	        title = "Server Side",
	        arity = 0)
	public boolean mServerSide = false;

	@Arguments(required = true,
	           description = "The name of the database or the full connection string of the database to connect to. " +
			           "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
			           "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
			           "Connection parameters specified like this can be overridden by specific options on the command. " +
			           "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
			           "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
			           "If the server URL has no explicit port value, the default port value '5820' is used." +
        			" To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https. The second" +
        			" argument is the file to write the output to; if not specified, the output is written to STDOUT." +
        			" No file can be specified for server-side exports; the output will be written to a file under the DRASATOR_HOME/.exports directory.",
            title = { "dbname", "export file" })
	public List<String> mArgs;

	// Filled lazily by connectionString from the first positional argument and cached after the
	// first call.
	private String mDbName = null;
	private File mFile = null;
	// True only when a second positional argument was given; connectionString sets it together
	// with mFile.
	private boolean mIsFile = false;

	@Inject
	public Export(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void execute(Connection theConn) throws DrasatorException {
		OutputStream aOutput = System.out;

		// mIsFile is only set by connectionString, so this check depends on that method having run
		// before execute.
		if (mIsFile && mServerSide) {
			throw new CliException("File arguments are not allowed for server-side exports");
		}

		try {

			// Format precedence is an explicit -f value, then the output file name, then TURTLE.
			// With no -f and a file named out.nt, forFileName is asked about out.nt with TURTLE as
			// the fallback; with no -f and no file, TURTLE is used.
			RDFFormat aFormat = DEFAULT_FORMAT;
			final boolean aIsFormat = !Strings.isNullOrEmpty(mFormat);

			if (aIsFormat) {
				aFormat = CliUtil.getFormat(mFormat);

				if (aFormat == null) {
					// Thrown inside the try, so the DrasatorException catch below rewraps it as a
					// CliException.
					throw new DrasatorException("Unrecognized output format: " + mFormat);
				}
			}
            else if (mIsFile) {
                aFormat = RDFCompressedFormat.forFileName(mFile.getName(), DEFAULT_FORMAT);
            }
            
            // Compression wraps whatever format was chosen above. The name is upper-cased, so
            // "gzip" matches GZIP. An unknown name makes valueOf throw IllegalArgumentException,
            // which is reported as a DrasatorException.
            if (!Strings.isNullOrEmpty(mCompression)) {
                try {
                    RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.Compression.valueOf(mCompression.toUpperCase());
                    aFormat = new RDFCompressedFormat(aFormat, aCompression);
                } catch (IllegalArgumentException e) {
                    throw new DrasatorException("Unrecognized compression format: " + mCompression);
                }
            }

			final Exporter aExporter = theConn.export().format(aFormat);

			// The hook returns false in this class, so this exporter setting is applied only by
			// subclasses that override it.
			if (shouldObfuscate()) {
				aExporter.obfuscated(getObfuscationConfig());
			}

			// With no -g at all, only the default graph is exported. When -g is given, empty
			// entries are skipped, so a list holding only empty strings passes an empty context
			// list to the exporter.
			final List<URI> aContexts = Lists.newArrayList();

			if (mGraph != null) {
				for (String aValue : mGraph) {
					if (aValue != null && !aValue.equals("")) {
						if (aValue.equalsIgnoreCase("ALL")) {
							aContexts.add(Contexts.ALL);
						}
                        else if (aValue.equalsIgnoreCase("DEFAULT")) {
							aContexts.add(Contexts.DEFAULT);
						}
                        else {
							aContexts.add(Values.uri(aValue));
						}
					}
				}

				aExporter.context(aContexts);
			}
            else {
				aExporter.context(Contexts.DEFAULT);
			}

			// A server-side export writes nothing locally; the string returned by toServer is
			// printed as it is.
			if (mServerSide) {
				String aResult = aExporter.toServer();
				System.out.println(aResult);
			}
            else {
				if (mIsFile) {
					// This is the only stream opened here, so the finally block can tell it apart
					// from System.out by identity.
					aOutput = new FileOutputStream(mFile);
				}
				
				// The stopwatch times only the write. The success message prints only when mFile
				// is set, so an export to standard output prints nothing but the data.
				final Stopwatch aStopwatch = Stopwatch.createStarted();
				aExporter.to(aOutput);
				aStopwatch.stop();
				if (mFile != null) {
					System.out.println(get("export.msg.success",
					                       aFormat.getName(),
					                       mFile.getName(),
					                       aStopwatch));
				}
			}
		}
        catch (FileNotFoundException e) {
			// Thrown from a catch clause, so the sibling DrasatorException handler does not rewrap
			// it, and the caller receives a plain DrasatorException.
			throw new DrasatorException("Could not create file for exported data");
		}
        catch (DrasatorException e) {
			throw new CliException(e);
		}
        finally {
			// Only a FileOutputStream opened above is closed. A failure while closing is logged
			// and does not replace an exception already propagating.
			if (aOutput != System.out) {
				try {
					aOutput.close();
				}
                catch (IOException e) {
					LOGGER.warn("There was an error while closing the file");
				}
			}
		}
	}

	protected boolean shouldObfuscate() {
		return false;
	}
	
	protected File getObfuscationConfig() {
		return Exporter.DEFAULT_OBFUSCATION;
	}

	// Parses mArgs once: the first element is the database name or connection string, and the
	// second, if present, is the output file. Later calls return the cached name. For ["myDb",
	// "out.ttl"] it returns myDb, sets mFile to out.ttl and sets mIsFile to true. With null or
	// empty mArgs it returns null and leaves file output off.
	@Override
	protected String connectionString() {
		if (mDbName != null) {
			return mDbName;
		}

		if (mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);

			if (mArgs.size() > 1) {
				mFile = new File(mArgs.get(1));
				mIsFile = true;
			}
		}

		return mDbName;
	}
}
