/*
 * Adds options to the file-based constraint commands for choosing which named graphs to validate
 * and which reasoning level to use. It also gathers the constraints from every given file.
 * getConstraints merges all files' constraints into one set. getActiveGraphs turns the --contexts
 * strings into URIs or falls back to ContextSets.ALL, and reasoningType passes the -r option
 * through unchanged.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.icv.Constraint;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.airlift.command.Option;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

public abstract class ICVWithOptionalConstraints extends ICVWithFiles {

	/**
	 * Takes any number of values; null or empty means every context.
	 */
	@Option(name = "--contexts", arity = Integer.MAX_VALUE, title="contexts", description = "The list of contexts which should be validated, if none are specified, the entire database is validated wrt to the provided constraint(s).")
	public List<String> mContexts;

	@Option(name = {"-r", "--reasoning"}, title="level", description = "The reasoning level to use for query. Can be one of [NONE, QL, RL, EL, SL, DL, RDFS]")
	public String mReasoningType;

	public ICVWithOptionalConstraints(PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Determines the constraints which should be used during the validation.
	 *
	 * @return The set of constraints.
	 * @throws DrasatorException
	 */
	protected Set<Constraint> getConstraints() throws DrasatorException {

		// A hash set, so a constraint repeated across files is kept once.
		final Set<Constraint> aConstraints = Sets.newHashSet();

		List<File> aFiles = Lists.newArrayList();
		if (mFiles != null) {
			aFiles.addAll(mFiles);
		}

		// With no files an empty set is returned without error.
		if (!aFiles.isEmpty()) {
			for (File aFile : aFiles) {
				aConstraints.addAll(readConstraints(aFile));
			}
			// The check is on the union of all files, and the message cites the first file given.
			if (aConstraints.isEmpty()) {
  				throw new CliException(get("icv.error.emptyconstraintsfile", aFiles.get(0)));
			}
		}

		return aConstraints;
	}

	/**
	 * Determines which contexts will be validated.
	 *
	 * @return the set of contexts which should be validated
	 */
	protected Set<URI> getActiveGraphs() throws DrasatorException {
		boolean aHasContexts = mContexts != null && !mContexts.isEmpty();
		return aHasContexts ? getActiveGraphs(mContexts) : ContextSets.ALL;
	}

	private Set<URI> getActiveGraphs(List<String> contexts) throws DrasatorException {
		try {
			final ValueFactory VF = DrasatorValueFactory.instance();

			final Set<URI> aResult = Sets.newHashSet();

			for (String context : contexts) {
				// Any failure creating a URI is rewrapped as a URISyntaxException carrying the
				// offending string, which the outer catch turns into a CliException naming that
				// context.
				try {
					aResult.add(VF.createURI(context));
				}
				catch (Exception e) {
					throw new URISyntaxException(context, e.getMessage());
				}				
			}

			return aResult;
		}
		catch (URISyntaxException e) {
			throw new CliException(get("icv.error.invalid.context", e.getInput()));
		}
	}

	
	@Override
	protected String reasoningType() {
		// Null when -r is not given.
		return mReasoningType;
	}
}
