/*
 * Represents one version ref and answers questions about its neighbours, tags and changes by
 * querying the versioning metadata it holds. Neighbours are found through RefQuery with a
 * revisionOf property path whose length equals the requested distance. Tags come from a direct
 * select, and the diff reads the addition and removal graphs linked to this version and packs them
 * into an update sequence.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.SPOGQueryResultToStatements;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.UpdateSequence;
import com.selrobex.drasator.api.update.Updates;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.GregorianCalendar;
import java.util.List;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

import static com.selrobex.drasator.versioning.VersioningVocabulary.INSTANCE;

/**
 * <p>
 * A {@link com.selrobex.drasator.api.versioning.Version} implementation
 * </p>
 */
public class VersionImpl extends RefImpl implements Version {

	public VersionImpl(VersioningMetadata theVersions, URI theURI, String theUser, GregorianCalendar theDate, String theMessage) {
		super(theVersions, theURI, theUser, theDate, theMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Version getPrevious() throws
			                             DrasatorException {
		return getRelativeVersion(-1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Version getNext() throws
			                         DrasatorException {
		return getRelativeVersion(1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Version getRelativeVersion(int theDistance) throws DrasatorException {
		// A distance of zero returns this without running a query.
		if (theDistance == 0) {
			return this;
		}

		int aAbsDistance = Math.abs(theDistance);

		String aProp = "<" + INSTANCE.revisionOf + ">";

		// Builds a path of |distance| steps; for example, distance 3 gives
		// <revisionOf>/<revisionOf>/<revisionOf>.
		if (aAbsDistance > 1) {
			aProp += Strings.repeat("/" + aProp, aAbsDistance - 1);
		}

		StringBuilder aPattern = new StringBuilder();

		// A positive distance puts the result ?ref as subject, so ?ref reaches this version
		// through the path. A negative distance swaps the two, so getPrevious (-1) becomes
		// "?thisVersion <revisionOf> ?ref".
		aPattern.append(theDistance > 0 ? "?ref" : "?thisVersion");
		aPattern.append(' ').append(aProp).append(' ');
		aPattern.append(theDistance < 0 ? "?ref" : "?thisVersion");

		// Returns null when no version lies at that distance, and the first row if several do.
		return RefQuery.createVersionQuery(mVersioningMetadata)
		    .pattern(aPattern.toString())
		    .parameter("thisVersion", mURI)
		    .executeOnlyOne();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getTags() throws
			                             DrasatorException {
		List<String> aTags = Lists.newArrayList();

		TupleQueryResult aResults = null;

		try {
			// Collects every object of the tag property on this version; the list is empty when
			// there are none.
			aResults = mVersioningMetadata.select("SELECT * { ?v ?p ?tag }")
			    .parameter("v", mURI)
			    .parameter("p", INSTANCE.tag)
			    .execute();

			while (aResults.hasNext()) {
				aTags.add(aResults.next().getValue("tag").stringValue());
			}
		} catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			try {
				if (aResults != null) {
					aResults.close();
				}
			}
			catch (QueryEvaluationException e) {
				// no-op
			}
		}

		return aTags;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateSequence getDiff() throws DrasatorException {
		// ADD comes before REMOVE, and empty lists are left out, so a version with no changes
		// yields an empty sequence.
		List<UpdateOperation> aOps = Lists.newArrayList();
		List<Statement> aAdds = getUpdates(UpdateOperation.Type.ADD);

		if (!aAdds.isEmpty()) {
			aOps.add(Updates.add(aAdds));
		}

		List<Statement> aRemoves = getUpdates(UpdateOperation.Type.REMOVE);

		if (!aRemoves.isEmpty()) {
			aOps.add(Updates.remove(aRemoves));
		}

		return Updates.sequence(aOps);
	}

	private List<Statement> getUpdates(UpdateOperation.Type theType) throws DrasatorException {
		URI addOrRemove = theType == UpdateOperation.Type.ADD ? INSTANCE.additions : INSTANCE.removals;

		// Each update node names a graph ?vg and a graph holding the added or removed triples.
		// When ?vg is the default context, ?g is set from the never-bound ?unbound, so those
		// statements carry no context.
		final String aQuery =
			new StringBuilder()
				.append("SELECT ?s ?p ?o ?g { <").append(mURI).append("> <").append(INSTANCE.updates).append("> ")
				.append(" [<").append(INSTANCE.graph).append("> ?vg ;")
				.append("  <").append(addOrRemove).append("> ?updateGraph] ")
				.append("BIND (IF(?vg = <").append(Contexts.DEFAULT).append(">, ?unbound, ?vg) AS ?g)")
				.append("GRAPH ?updateGraph { ?s ?p ?o } }")
				.toString();

		final TupleQueryResult aResults = mVersioningMetadata.select(aQuery).execute();

		// Each ?s ?p ?o ?g row is turned into a Statement by SPOGQueryResultToStatements.
		return Iterations.list(new SPOGQueryResultToStatements(aResults));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// hashCode is inherited and uses only the URI, which stays consistent with this narrower
		// equals.
		return obj instanceof Version && super.equals(obj);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// mDate is passed twice because each specifier consumes its own argument: %tF prints the
		// date and %tT the time.
		return String.format("Version [uri=%s, user=%s, date=%tF %tT, message=%s]",
		                     mURI.getLocalName(), mUser, mDate, mDate, mMessage);
	}

}
