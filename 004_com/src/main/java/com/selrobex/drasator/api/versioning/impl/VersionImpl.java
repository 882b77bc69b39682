/*
 * Represents one committed version and answers questions about it with queries against the
 * versioning metadata. Neighbours are found by following the revisionOf chain a given number of
 * steps. Tags are read from the version's tag values. The diff collects the statements in the
 * additions and removals graphs linked from the version's update records. Identity comes from the
 * URI, as set up in RefImpl.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.UpdateSequence;
import com.selrobex.drasator.api.update.Updates;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>Implementation of an individual Version.</p>
 */
public class VersionImpl extends RefImpl implements Version {

    public VersionImpl(final VersioningMetadata theVersions, final IRI theURI, final String theUser, final GregorianCalendar theDate, final String theMessage) {
        super(theVersions, theURI, theUser, theDate, theMessage);
    }

    @Override
    public Version getPrevious() throws DrasatorException {
        return getRelativeVersion(-1);
    }

    @Override
    public Version getNext() throws DrasatorException {
        return getRelativeVersion(1);
    }

    @Override
    public Version getRelativeVersion(final int theDistance) throws DrasatorException {
        // Distance zero needs no query and returns this same object.
        if (theDistance == 0) {
            return this;
        }

        int aAbsDistance = Math.abs(theDistance);

        // For distance 3 this becomes three revisionOf links joined by slashes, a property path
        // that walks exactly three steps.
        String aProp = "<" + VersioningVocabulary.revisionOf + ">";

        if (aAbsDistance > 1) {
            aProp += Strings.repeat("/" + aProp, aAbsDistance - 1);
        }

        StringBuilder aPattern = new StringBuilder();
        // The newer version points at the older one through revisionOf. So for a positive distance
        // the sought ref is the subject and this version the object; for -1 the pattern reads
        // ?thisVersion revisionOf ?ref, making ?ref the previous version.
        aPattern.append(theDistance > 0 ? "?ref" : "?thisVersion");
        aPattern.append(' ').append(aProp).append(' ');
        aPattern.append(theDistance < 0 ? "?ref" : "?thisVersion");

        // Returns null when the chain has fewer steps than the distance.
        return RefQuery.createVersionQuery(mVersioningMetadata)
                       .pattern(aPattern.toString())
                       .parameter("thisVersion", mURI)
                       .executeOnlyOne();
    }

    @Override
    public List<String> getTags() throws DrasatorException {
        List<String> aTags = Lists.newArrayList();

        try (SelectQueryResult aResults = mVersioningMetadata.select("SELECT * { ?v ?p ?tag }")
                                                             .parameter("v", mURI)
                                                             .parameter("p", VersioningVocabulary.tag)
                                                             .execute()) {
            while (aResults.hasNext()) {
                // Each tag is returned by its lexical form, in the order the store yields the
                // rows.
                aTags.add(Value.lex(aResults.next().value("tag").get()));
            }
        }
        catch (QueryExecutionFailure failure) {
            throw new DrasatorException(failure);
        }

        return aTags;
    }

    @Override
    public UpdateSequence getDiff() throws DrasatorException {
        List<UpdateOperation> aOps = Lists.newArrayList();

        // Additions come before removals in the sequence, and an empty side adds no operation, so
        // a version with no changes gives an empty sequence.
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
        
        // Any type other than ADD reads the removals graph.
        IRI addOrRemove = theType == UpdateOperation.Type.ADD ? VersioningVocabulary.additions : VersioningVocabulary.removals;

        // Each update record names a target graph and a graph holding its triples. The BIND leaves
        // ?g unbound when the target is the default context, so those statements get a null
        // context below.
        String aQuery = "SELECT ?s ?p ?o ?g { <" + mURI + "> <" + VersioningVocabulary.updates + ">  "
                + "[<" + VersioningVocabulary.graph + "> ?vg ; "
                + " <" + addOrRemove + "> ?updateGraph] "
                + "BIND (IF(?vg = <" + Contexts.DEFAULT + ">, ?unbound, ?vg) AS ?g)"
                + "GRAPH ?updateGraph { ?s ?p ?o } }";
        SelectQueryResult aResults = mVersioningMetadata.select(aQuery).execute();
        try (Stream<Statement> aStream = aResults.stream()
                .map(bs -> Values.statement(bs.resource("s").get(), //
            bs.iri("p").get(), //
            bs.value("o").get(), //
            bs.resource("g").orElse(null)))) {

            // Collecting inside try-with-resources closes the stream once the list is built.
            return aStream.collect(Collectors.toList());
        }
    }

    /**
     * Performs the given operation on this stream and guarantees its closure. Operations are strongly recommended when
     * the stream takes an exclusive resource, like a transaction or file descriptor.
     * 
     * @param theStream the stream in question
     * @param theOp the operation to perform given this stream
     * @param <R> the type of object the stream returns
     * @param <T> the return type of the operation
     * @return the result of the operation
     */
    public <R, T> T finish(Stream<R> theStream, Function<Stream<R>, T> theOp) {
        // The stream is closed when the operation returns or throws.
        try (Stream<R> aStream = theStream) {
            return theOp.apply(aStream);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // A Tag with the same URI is not equal to this version, since the other object must also
        // be a Version.
        return obj instanceof Version
               && super.equals(obj);
    }

    @Override
    public String toString() {
        // The date fills both %tF and %tT, printing it as year-month-day followed by
        // hour:minute:second.
        return String.format("Version [uri=%s, user=%s, date=%tF %tT, message=%s]", mURI.localName(), mUser, mDate, mDate, mMessage);
    }
}
