package com.selrobex.drasator.jena;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Atomics;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.jena.atlas.lib.Closeable;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.GraphUtil;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.ReadWrite;
import org.apache.jena.query.TxnType;
import org.apache.jena.shared.JenaException;
import org.apache.jena.sparql.core.DatasetGraphBase;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.core.Transactional;

/**
 * Implementation of a Dataset backed by a Drasator connection
 * <p>
 * Note that this actually doesn't implement a <i>true</i> dataset in that now the default
 * is asserted into by default. Nor does it support have an update model, namely insert
 * everything into the default dataset, etc, etc. However, it does behave as a common
 * layer on top of Drasator that can be used for Jena based applications.
 * </p>
 * <p>
 * To work around the updates, its suggested that you perform your INSERT/DELETE modal
 * work using the native APIs to avoid corruption.
 * </p>
 */
final class DrasatorDatasetGraph extends DatasetGraphBase implements Transactional {

	/**
	 * The Drasator connection for this dataset
	 */
	private final Connection conn;

	/**
	 * Backing dataset for all operations
	 */
	private final Dataset mDataset;
	/**
	 * Should namespaces be controlled?
	 */
	private final boolean mNamespaces;
	/**
	 * Tracker of all managed named graphs
	 */
	protected LoadingCache<Node, Graph> namedGraphs = CacheBuilder.newBuilder()
	                                                              .initialCapacity(10)
	                                                              .maximumSize(100)
	                                                              .build(new CacheLoader<Node, Graph>() {
		                                                              // The loader runs lazily, after the constructor has
		                                                              // set conn and mNamespaces. At most 100 graphs are
		                                                              // cached, and an evicted graph is rebuilt on its
		                                                              // next access. A non-default node goes through
		                                                              // resource(), so a literal node throws.
		                                                              @Override
		                                                              public Graph load(final Node theGraph) throws Exception {
			                                                              if (Quad.isDefaultGraph(theGraph)) {
				                                                              return new DrasatorJenaGraph(conn, mNamespaces, new Resource[0]);
			                                                              }
			                                                              else {
				                                                              return new DrasatorJenaGraph(conn, mNamespaces, new Resource[] { JenaSesameUtils.resource(theGraph) });
			                                                              }
		                                                              }
	                                                              });

	/**
	 * Currently active transaction
	 */
	private final AtomicReference<ReadWrite> mCurrentTx = Atomics.newReference();

	public DrasatorDatasetGraph(final Connection theConn, final Dataset theDataset, boolean theNamespaces) {
		conn = theConn;
		mDataset = theDataset;
		mNamespaces = theNamespaces;
	}

	Connection getConnection() {
		return conn;
	}

	Dataset getDataset() {
		return mDataset;
	}

	@Override
	public Graph getDefaultGraph() {
		// The default graph is cached under defaultGraphIRI, just like any named graph.
		return namedGraphs.getUnchecked(Quad.defaultGraphIRI);
	}

	@Override
	public Graph getGraph(final Node theGraphNode) {
		return namedGraphs.getUnchecked(theGraphNode);
	}

	@Override
	public void addGraph(Node graphName, Graph graph) {
		// Triples are copied into the stored graph. The given Graph object itself is not kept.
		GraphUtil.addInto(getGraph(graphName), graph);
	}

	@Override
	public void removeGraph(Node graphName) {
		// Clearing must happen before invalidation. Calling getGraph after invalidate would only
		// load a fresh wrapper for the same data.
		getGraph(graphName).clear();
		namedGraphs.invalidate(graphName);
	}

	@Override
	public void setDefaultGraph(final Graph theG) {
		throw new UnsupportedOperationException("Can't set default graph via GraphStore on a Drasator-backed dataset");
	}

	@Override
	public final void add(final Quad theQuad) {
		add(theQuad.getGraph(), theQuad.getSubject(), theQuad.getPredicate(), theQuad.getObject());
	}

	@Override
	public final void delete(final Quad theQuad) {
		delete(theQuad.getGraph(), theQuad.getSubject(), theQuad.getPredicate(), theQuad.getObject());
	}

	@Override
	public void add(final Node theG, final Node theS, final Node theP, final Node theO) {
		getGraph(theG).add(new Triple(theS, theP, theO));
	}

	@Override
	public void delete(final Node theG, final Node theS, final Node theP, final Node theO) {
		getGraph(theG).remove(theS, theP, theO);
	}

	@Override
	public Iterator<Node> listGraphNodes() {
		try {
			// Graph names come from a distinct query over the dataset. Any failure is rethrown
			// as a JenaException.
			Stream<Node> aStream = conn.select("select distinct ?g where { graph ?g { ?s ?p ?o } }")
			                           .dataset(mDataset)
			                           .execute()
			                           .stream()
			                           .map(BindingSets.select("g"))
			                           .filter(java.util.Optional::isPresent)
			                           .map(aGraph -> JenaSesameUtils.TO_NODE.apply(aGraph.get()));
			// The stream closes when hasNext reaches the end or when the caller closes the
			// iterator.
			CloseableIterator<Node> aIter = new CloseableIterator<>(aStream.iterator());
			aIter.onClose(aStream::close);

			return aIter;
		}
		catch (Exception e) {
			throw new JenaException(e);
		}
	}

	@Override
	public Iterator<Quad> find(final Node c, final Node s, final Node p, final Node o) {

		try {
			// Both null and Node.ANY become null for their position (for the graph: all graphs). Conversion errors from the
			// resource, iri or value helpers are not caught here.
			Stream<Quad> aQuadStream = conn.get()
			            .subject(s != null && s != Node.ANY ? JenaSesameUtils.resource(s): null)
			            .predicate(p != null && p != Node.ANY ? JenaSesameUtils.iri(p): null)
			            .object(o != null && o != Node.ANY ? JenaSesameUtils.value(o) : null)
			            .context(c != null && c != Node.ANY ? JenaSesameUtils.context(c): com.drasator.stark.Values.ALL_GRAPHS)
			            .statements()
			            .map(JenaSesameUtils.TOQUAD);

			CloseableIterator<Quad> aIter = new CloseableIterator<>(aQuadStream.iterator());
			aIter.onClose(aQuadStream::close);
			return aIter;
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}

	}

	@Override
	public Iterator<Quad> findNG(final Node c, final Node s, final Node p, final Node o) {
		return org.apache.jena.atlas.iterator.Iter.filter(find(c, s, p, o), aQuad -> !aQuad.isDefaultGraph());
	}

	@Override
	public void close() {
		// Closing the dataset also closes the connection it was built with.
		super.close();

		try {
			conn.close();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public long size() {
		try {
			// The count query returns a single row, so next() is read once. try-with-resources
			// closes the result.
			final SelectQueryResult aResult = conn.select("select (count(distinct ?g) AS ?size) where { graph ?g { ?s ?p ?o } }")
			                                      .dataset(mDataset)
			                                      .execute();
			try {
				return Literal.longValue((Literal) aResult.next().get("size"));
			}
			finally {
				aResult.close();
			}
		}
		catch (Exception e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void begin(ReadWrite readWrite) {
		// Only one transaction may be active per instance. The compare-and-set makes a second
		// begin fail instead of replacing the first.
		if (! mCurrentTx.compareAndSet(null, readWrite)) {
			throw new IllegalStateException("Cannot begin a transaction from within the same dataset instance while a transaction is active. " +
			                                "You can have concurrent transactions by creating multiple datasets backed by the same Drasator database.");
		}

		// Read transactions are tracked only locally. A transaction is begun on the connection
		// only for WRITE.
		if (readWrite == ReadWrite.WRITE) {
			try {
				conn.begin();
			}
			catch (DrasatorException e) {
				throw new JenaException(e);
			}
		}
	}

	@Override
	public void commit() {
		// Any state other than READ reaches conn.commit(). The finally block clears the tracked
		// state even if the commit throws.
		if (mCurrentTx.compareAndSet(ReadWrite.READ, null)) {
			// no-op, read transactions were never started on the connection
			return;
		}

		try {
			conn.commit();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
		finally {
			mCurrentTx.set(null);
		}
	}

	@Override
	public void abort() {

		// Mirrors commit: READ only clears the state, and anything else rolls back the connection.
		if (mCurrentTx.compareAndSet(ReadWrite.READ, null)) {
			// no-op, read transactions were never started on the connection
			return;
		}

		try {
			conn.rollback();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
		finally {
			mCurrentTx.set(null);
		}
	}

	@Override
	public void end() {
		// Does nothing when no transaction is active. Otherwise abort() clears a READ and rolls
		// back a WRITE, so uncommitted writes are discarded.
		if (mCurrentTx.get() == null) {
			return;
		}

		// assume write is active
		abort();
	}

	@Override
	public boolean isInTransaction() {
		return mCurrentTx.get() != null;
	}

	@Override
	public boolean supportsTransactions() {
		return true;
	}

	@Override
	public void begin(final TxnType theType) {
		begin(TxnType.convert(theType));
	}

	/**
	 * A read transaction is not promoted: the connection's transaction is begun only for writes.
	 */
	@Override
	public boolean promote(final Promote theMode) {
		return mCurrentTx.get() == ReadWrite.WRITE;
	}

	@Override
	public ReadWrite transactionMode() {
		return mCurrentTx.get();
	}

	@Override
	public TxnType transactionType() {
		final ReadWrite aMode = mCurrentTx.get();
		return aMode == null ? null : TxnType.convert(aMode);
	}

	/**
	 * A closeable iterator implementation
	 *
	 * @param <T> the element type
	 */
	private static final class CloseableIterator<T> implements Iterator<T>, Closeable, AutoCloseable, java.io.Closeable {
		/**
		 * The wrapped iterator
		 */
		private final Iterator<T> mIter;

		/**
		 * Action to perform on close
		 */
		private Runnable mCloseAction;

		public CloseableIterator(final Iterator<T> theIter) {
			mIter = theIter;
		}

		/**
		 * Must be set before the iterator is closed or exhausted. Both callers set it right after
		 * construction.
		 */
		public void onClose(Runnable theCloseAction) {
			mCloseAction = theCloseAction;
		}

		@Override
		public boolean hasNext() {
			// Every hasNext that returns false runs the close action, so that action must tolerate
			// repeated calls.
			boolean aHasNext = mIter.hasNext();

			if (!aHasNext) {
				close();
			}

			return aHasNext;
		}

		@Override
		public T next() {
			return mIter.next();
		}

		@Override
		public void close() {
			mCloseAction.run();
		}
	}
}
