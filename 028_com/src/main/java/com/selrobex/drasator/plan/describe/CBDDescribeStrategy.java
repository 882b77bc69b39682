/*
 * Builds a breadth-first description of a resource by repeatedly fetching every statement whose
 * subject is the current node. It follows blank-node objects and, when the dataset holds any
 * rdf:Statement, also follows reified-statement nodes. describe prepares the queries once, then
 * returns a lazy stream whose iterator pulls one node at a time from a shared queue and runs
 * runCBDQuery for it. addToQueue and the reification lookup feed that queue as statements are
 * emitted. A visited set keeps any node from being queued twice, so cycles through blank nodes
 * end.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.CloseableIterator.AbstractCloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.vocabs.RDF;

import java.util.Queue;
import java.util.Set;
import java.util.stream.Stream;

import static com.selrobex.common.base.Disposables.markCreated;
import static com.selrobex.common.base.Disposables.markReleased;

/**
 * <p>Performs a limited form of Concise Bounded Description.</p>
 *
 * <p>Statements are added recursively until we hit an IRI. Reification traversals are handled specially.</p>
 *
 */
public final class CBDDescribeStrategy implements DescribeStrategy {

	public static final String NAME = "cbd";

	/**
	 * Variable positions
	 */
	private static final String SUBJECT = "subj", PREDICATE = "pred", OBJECT = "obj";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Stream<Statement> describe(final QueryFactory theQueryFactory, final Dataset theDataset, final Resource theValue) throws DrasatorException {

        // aVisited records every node ever queued and aTodo holds those not yet queried; both are
        // shared with the iterator below and mutated as it runs.
        final Set<Resource> aVisited = Sets.newHashSet();
        final Queue<Resource> aTodo = Queues.newArrayDeque();

		// Default graphs are folded in as named graphs so that the graph ?g patterns in both
		// queries match statements from either part of the input dataset.
		final Dataset aDataset = Datasets.builder()
		                                 .namedGraphs(Iterables.concat(theDataset.defaultGraphs(), theDataset.namedGraphs()))
		                                 .build();
		final String aStatementPattern = "graph ?g { ?subj ?pred ?obj }";

		// figure out if we are being used with reification, and then construct a query to grab those
		final Query<GraphQueryResult> aReificationQuery = checkReification(theQueryFactory, aDataset) ? theQueryFactory.graph("construct { graph ?g { ?s a rdf:Statement } } where {  graph ?g { ?s a rdf:Statement ; rdf:subject ?subj; rdf:predicate ?pred; rdf:object ?obj } } LIMIT 1", "tag:drasator:api:").dataset(aDataset) : null;
		// construct a query for all statements with a given subject
		final Query<GraphQueryResult> aCBDQuery = theQueryFactory.graph("construct { " + aStatementPattern + " } where { " + aStatementPattern + " }", "tag:drasator:api:").dataset(aDataset);

		// The described value is marked visited up front, so a statement pointing back at it never
		// re-queues it.
		aVisited.add(theValue);
		aTodo.add(theValue);

		// Nothing is queried until the stream is consumed; closing the stream closes whichever
		// per-node result is currently open.
		return Streams.stream(markCreated(new AbstractCloseableIterator<Statement>() {

            // the statements which need to be processed for this node
            CloseableIterator<Statement> mStatements = CloseableIterator.empty();

			@Override
			public void close() {
				markReleased(this);
				mStatements.close();
			}

			@Override
			protected Statement computeNext() {
				// Drains the current node's statements, and when they run out polls the next
				// queued node; the loop only ends when both are exhausted.
				while (true) {
					if (mStatements.hasNext()) {
						// grab the next statement to emit
						Statement aNext = mStatements.next();

						// add any relevant nodes to the described list
						addToQueue(aNext, aTodo, aVisited);

						// For an emitted statement (s, p, o), the LIMIT 1 query returns at most
						// one rdf:Statement node that reifies exactly that triple, and that node
						// is then described like a blank node.
						if (aReificationQuery != null) {
							// look up the rdf:Statement (if any) for the current node
                            try (GraphQueryResult aResults = aReificationQuery
                                    .parameter(SUBJECT, aNext.subject())
                                    .parameter(PREDICATE, aNext.predicate())
                                    .parameter(OBJECT, aNext.object())
                                    .execute()) {

                                while (aResults.hasNext()) {
                                    final Resource aStatementNode = aResults.next().subject();
                                    // Set.add returns false for a node already seen, which skips
                                    // re-queueing it.
                                    if (aVisited.add(aStatementNode)) {
                                        aTodo.add(aStatementNode);
                                    }
                                }
                            }

						}

						return aNext;
					}

					final Resource aNext = aTodo.poll();
					if (aNext == null) {
						return endOfData();
					}

					// close any existing closeable which was open and wrap a result and grab it
					mStatements.close();
					// The previous node's result is closed before the next node's query is opened,
					// so at most one per-node result is open at a time.
					mStatements = runCBDQuery(aCBDQuery, aNext);
				}
			}
		}));
	}

	/**
	 * Any rdf:Statement in any graph of the dataset turns on the per-statement reification lookup;
	 * an empty answer counts as false.
	 */
	private boolean checkReification(final QueryFactory theQueryFactory, final Dataset theDataset) {
		try (BooleanQueryResult aResults = theQueryFactory.ask("ask { graph ?g { ?s a <" + RDF.STATEMENT + "> }}", "tag:drasator:api:").dataset(theDataset).execute()) {
			return aResults.hasNext() ? aResults.next() : false;
		}
	}

    /**
     * Binds the subject variable only, so the result is every statement in any graph whose subject
     * is theResource.
     */
    private CloseableIterator<Statement> runCBDQuery(final Query<GraphQueryResult> theCBDQuery, final Resource theResource) {
        final GraphQueryResult aResults = theCBDQuery.parameter(SUBJECT, theResource).execute();
        return markCreated(new AbstractCloseableIterator<Statement>() {
            @Override
            public void close() {
                markReleased(this);
                aResults.close();
            }

            @Override
            protected Statement computeNext() {
                if (aResults.hasNext()) {
                    return aResults.next();
                }

                return endOfData();
            }
        });
    }

    /**
     * Only blank-node objects are followed; for x p _:b followed by _:b q <iri>, _:b is queued and
     * described, but the IRI is not.
     */
    private void addToQueue(final Statement theStatement, final Queue<Resource> theQueue, final Set<Resource> theVisited) {
        if (theStatement.object() instanceof BNode && theVisited.add((Resource) theStatement.object())) {
            theQueue.add((Resource) theStatement.object());
        }
    }

	@Override
	public String toString() {
		return "Describe-CBD";
	}
}
