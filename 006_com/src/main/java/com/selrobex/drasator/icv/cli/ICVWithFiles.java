/*
 * Base for constraint-validation commands that take a database name followed by constraint files
 * on the command line, and read, add or remove the constraints in those files. The subclass's
 * getArgs are split on first need into mDbName and mFiles, triggered by connectionString. Each
 * file's format comes from the --format option or else its file name. SPARQL files become one
 * constraint each, while RDF files are either parsed into constraints or handed to the
 * connection's IO. Adding and removing each run between one begin and commit on the connection.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintFactory;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Inject;

import io.airlift.command.Option;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.UnsupportedRDFormatException;

public abstract class ICVWithFiles extends ConnectionCommand<Void> {

	/**
	 * Case-insensitive SPARQL or application/sparql-query selects the SPARQL path; any other value
	 * is looked up as an RDF format name, then as a MIME type if the name lookup gives null.
	 */
	@Option(name = {"-f", "--format"}, description = "RDF Format [N-TRIPLES, RDF/XML, TURTLE, TRIG] for the constraints or [SPARQL] for constraints specified as SPARQL queries.", title="format")
	public String mFormat;

	/**
	 * Stays null unless more than one positional argument was given.
	 */
	protected List<File> mFiles = null;
	protected String mDbName = null;

	@Inject
	public ICVWithFiles(PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Example: ["db", "a.ttl", "q.sparql"] sets mDbName to db and mFiles to the two files; ["db"]
	 * sets only the name; null or empty leaves both null.
	 */
	protected void initArgs(final List<String> theArgs) {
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

	@Override
	protected String connectionString() {
		// Arguments are parsed only while no name is known; if they hold none, each call parses
		// again and returns null.
		if (mDbName != null) {
			return mDbName;
		}
		initArgs(getArgs());
		return mDbName;
	}

	/**
	 * Returns the database name and the file arguments.
	 *
	 * @return
	 */
	protected abstract List<String> getArgs();

	protected void addConstraints(final File theConstraintsFile, final ICVConnection aConn) throws DrasatorException {

		// A thrown exception while reading skips the commit.
		aConn.begin();

		// For RDF files the connection's add IO loads the constraints itself and null comes back,
		// so only a SPARQL constraint reaches the explicit addConstraint call.
		final Set<Constraint> aConstraints = readConstraints(theConstraintsFile, aConn.addConstraints());

		if (aConstraints != null) {
			aConn.addConstraint(Iterables.toArray(aConstraints, Constraint.class));
		}

		aConn.commit();
	}

	/**
	 * Same steps as addConstraints, using the connection's remove IO and removeConstraint.
	 */
	protected void removeConstraints(final File theConstraintsFile, final ICVConnection aConn) throws DrasatorException {

		aConn.begin();

		final Set<Constraint> aConstraints = readConstraints(theConstraintsFile, aConn.removeConstraints());

		if (aConstraints != null) {
			aConn.removeConstraint(Iterables.toArray(aConstraints, Constraint.class));
		}

		aConn.commit();
	}

	/**
	 * Read the constraints contained in the file.
	 *
	 * @param theConstraintsFile
	 * @return The constraints defined in the file
	 * @throws DrasatorException
	 */
	protected Set<Constraint> readConstraints(final File theConstraintsFile) throws DrasatorException {
		// A null IO makes RDF files get parsed into constraints here and returned, instead of
		// being sent to the connection.
		return readConstraints(theConstraintsFile, null);
	}

	private Set<Constraint> readConstraints(final File theConstraintsFile, final IO theIO) throws DrasatorException {
		boolean aSPARQLConstraint = false;
		RDFFormat aFormat = null;

		boolean aIsFormat = !Strings.isNullOrEmpty(mFormat);

		// Example: with no option, rules.sparql matches no RDF format by name and takes the SPARQL
		// path, while rules.ttl resolves to Turtle.
		if (!aIsFormat) {
			aFormat = RDFFormat.forFileName(theConstraintsFile.getName());
			if (aFormat == null && theConstraintsFile.getName().endsWith(".sparql")) {
				aSPARQLConstraint = true;
			}
		}
		else if("SPARQL".equalsIgnoreCase(mFormat) || mFormat.equalsIgnoreCase("application/sparql-query")){
			aSPARQLConstraint = true;
		}
		else {
			aFormat = RDFFormat.valueOf(mFormat);
			if (aFormat == null) {
				aFormat = RDFFormat.forMIMEType(mFormat);
			}
		}

		// Reached when neither the option nor the file name identifies a format.
		if (aFormat == null && !aSPARQLConstraint) {
			throw new UnsupportedRDFormatException("Cannot find a parser for " + theConstraintsFile + (mFormat == null ? "" : " with format " + mFormat));
		}

		try {
			Set<Constraint> aConstraints = null;
			// The file's whole UTF-8 text is treated as one query and yields exactly one
			// constraint.
			if(aSPARQLConstraint) {
				String aQueryStr = Files.toString(theConstraintsFile, Charsets.UTF_8);
				aConstraints = ImmutableSet.of(ConstraintFactory.constraint(aQueryStr));
			}
			else if (theIO != null) {
				// the IO adds or removes the constraints itself, nothing is returned
				theIO.format(aFormat).file(theConstraintsFile);
			}
			else {
				final Reader aReader = Files.newReader(theConstraintsFile, Charsets.UTF_8);
				try {
					final Graph graph = GraphIO.readGraph(aReader, aFormat);
					aConstraints = ConstraintFactory.constraints(graph);
				}
				finally {
					// Closed in finally so the reader is released even when parsing throws.
					aReader.close();
				}
			}
			return aConstraints;
		}
		catch (FileNotFoundException e) {
			throw new CliException(get("icv.error.noconstraintsfilefound", theConstraintsFile));
		}
		catch (IOException e) {
			throw new CliException(get("icv.error.problemswithreadingconstraintsfile", theConstraintsFile));
		}
		catch (RDFParseException e) {
			throw new CliException(get("icv.error.problemswithreadingconstraintsfile", theConstraintsFile));
		}
	}
}
