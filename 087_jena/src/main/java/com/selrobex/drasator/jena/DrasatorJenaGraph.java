/*
 * Adapts a Drasator connection to Jena's graph API. A find runs one statement query per context
 * and merges the results into one iterator without duplicate triples. An add or delete is sent for
 * all contexts in a single call, while clear removes each context in turn. Graph transactions go
 * to the connection's begin, commit and rollback, and each DrasatorException surfaces as a
 * JenaException.
 */
package com.selrobex.drasator.jena;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.TransactionHandler;
import org.apache.jena.graph.Triple;
import org.apache.jena.graph.impl.GraphBase;
import org.apache.jena.graph.impl.TransactionHandlerBase;
import org.apache.jena.shared.JenaException;
import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.shared.impl.PrefixMappingImpl;
import org.apache.jena.util.iterator.ExtendedIterator;
import org.apache.jena.util.iterator.NiceIterator;

/**
 * A Jena graph over a Drasator connection: the database's default graph (no contexts), or the given named graphs
 * (found triples are read from each, added triples go into each). With namespaces, the prefix mapping starts from
 * the database's namespaces and a prefix set on it is added to them.
 */
final class DrasatorJenaGraph extends GraphBase {

	private final Connection mConn;

	private final boolean mNamespaces;

	/**
	 * Never empty once constructed: these are the contexts each find reads and each add, delete
	 * and clear acts on.
	 */
	private final Resource[] mContexts;

	DrasatorJenaGraph(final Connection theConn, final boolean theNamespaces, final Resource[] theContexts) {
		mConn = theConn;
		mNamespaces = theNamespaces;
		// With no contexts given, the graph works on the default graph alone, so every loop over
		// the contexts runs at least once.
		mContexts = theContexts.length == 0 ? new Resource[] { Values.DEFAULT_GRAPH } : theContexts;
	}

	/**
	 * A null match node from Jena means any value; for predicate and object it leaves that
	 * position of the statement query unbound.
	 */
	@Override
	protected ExtendedIterator<Triple> graphBaseFind(final Triple theTriple) {
		final Node s = theTriple.getMatchSubject(), p = theTriple.getMatchPredicate(), o = theTriple.getMatchObject();
		try {
			Stream<Statement> aStatements = Stream.empty();
			for (Resource aContext : mContexts) {
				aStatements = Stream.concat(aStatements, mConn.get()
				                                              .subject(JenaSesameUtils.resource(s))
				                                              .predicate(p == null ? null : JenaSesameUtils.iri(p))
				                                              .object(o == null ? null : JenaSesameUtils.value(o))
				                                              .context(aContext)
				                                              .statements());
			}
			// distinct drops a triple found in more than one context, e.g. the same triple stored
			// in g1 and g2 is returned once; the stream keeps the triples already seen in memory
			// to do so.
			final Stream<Triple> aTriples = aStatements.map(JenaSesameUtils.TOTRIPLE).distinct();
			final Iterator<Triple> aIter = aTriples.iterator();
			return new NiceIterator<Triple>() {
				@Override
				public boolean hasNext() {
					final boolean aHasNext = aIter.hasNext();
					if (!aHasNext) {
						// Closing when the results run out releases the per-context streams even
						// if the caller never closes the iterator; closing a concatenated stream
						// closes the streams it was built from.
						close();
					}
					return aHasNext;
				}

				@Override
				public Triple next() {
					return aIter.next();
				}

				@Override
				public void close() {
					aTriples.close();
				}
			};
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void performAdd(final Triple theTriple) {
		try {
			// The statement is added to every context of the graph in this one call.
			mConn.add().statement(JenaSesameUtils.resource(theTriple.getSubject()), JenaSesameUtils.iri(theTriple.getPredicate()),
			                      JenaSesameUtils.value(theTriple.getObject()), mContexts);
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void performDelete(final Triple theTriple) {
		try {
			mConn.remove().statements(JenaSesameUtils.resource(theTriple.getSubject()), JenaSesameUtils.iri(theTriple.getPredicate()),
			                          JenaSesameUtils.value(theTriple.getObject()), mContexts);
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void clear() {
		try {
			// Each context is emptied by its own call; if one fails, the contexts before it stay
			// cleared and the exception stops the rest.
			for (Resource aContext : mContexts) {
				mConn.remove().context(aContext);
			}
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
		// Listeners hear of the removal only after every context was cleared; a failure throws
		// before this point, so no event is sent.
		getEventManager().notifyEvent(this, org.apache.jena.graph.GraphEvents.removeAll);
	}

	/**
	 * The model's transactions are those of the connection
	 */
	@Override
	public TransactionHandler getTransactionHandler() {
		// A new handler is made per call, but all of them act on the graph's one connection, so a
		// transaction begun through one can be committed through another.
		return new TransactionHandlerBase() {
			@Override
			public boolean transactionsSupported() {
				return true;
			}

			@Override
			public void begin() {
				run(mConn::begin);
			}

			@Override
			public void abort() {
				run(mConn::rollback);
			}

			@Override
			public void commit() {
				run(mConn::commit);
			}

			private void run(final Runnable theCall) {
				try {
					theCall.run();
				}
				catch (DrasatorException e) {
					throw new JenaException(e);
				}
			}
		};
	}

	@Override
	protected PrefixMapping createPrefixMapping() {
		// Without namespaces the mapping stays local to Jena and no prefix reaches the database.
		if (!mNamespaces) {
			return new PrefixMappingImpl();
		}

		return new PrefixMappingImpl() {
			// the database's namespaces are loaded first; prefixes set after that are added to them
			private boolean mLoaded;

			{
				try {
					for (Namespace aNamespace : mConn.namespaces()) {
						setNsPrefix(aNamespace.prefix(), aNamespace.iri());
					}
				}
				catch (DrasatorException e) {
					throw new JenaException(e);
				}
				// Set only after loading, so the prefixes copied from the database are not written
				// back to it.
				mLoaded = true;
			}

			@Override
			protected void set(final String thePrefix, final String theURI) {
				super.set(thePrefix, theURI);
				// Once loaded, a new or changed prefix is stored in the database after the local
				// mapping already holds it.
				if (mLoaded) {
					try {
						mConn.namespaces().add(thePrefix, theURI);
					}
					catch (DrasatorException e) {
						throw new JenaException(e);
					}
				}
			}
		};
	}
}
