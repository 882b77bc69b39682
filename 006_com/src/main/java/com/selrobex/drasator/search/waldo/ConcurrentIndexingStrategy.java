/*
 * Builds and updates a full-text index of RDF literals by fanning per-literal Lucene document
 * creation out to a bounded thread pool. The full run walks the OC order, groups adjacent entries
 * by literal ID into a context list and submits a BulkIndexLiteral per literal. The change run
 * takes the distinct objects of changed statements and submits IndexLiteral tasks that either
 * delete a literal's document or replace it. Both task kinds build documents through
 * createDocument. Worker failures pass from BlockingThreadPoolExecutor.afterExecute to an
 * ExceptionHandler that keeps the first throwable, which the submitting loop checks each iteration
 * and again after shutdown.
 */
package com.selrobex.drasator.search.waldo;

import static com.selrobex.common.base.ProgressMonitor.minimal;
import static com.selrobex.common.collect.Iterators2.peekingIterator;
import static com.selrobex.drasator.index.IndexOrder.OC;
import static com.selrobex.drasator.index.IndexOrder.OSP;
import static com.selrobex.drasator.index.IndexOrders.selectIterator;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongCollection;
import com.carrotsearch.hppc.LongOpenHashSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Statements;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.search.IndexingException;
import com.selrobex.drasator.search.IndexingStrategy;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.google.common.base.Throwables;
import com.google.common.collect.PeekingIterator;
import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.NumericRangeQuery;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ConcurrentIndexingStrategy implements IndexingStrategy {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentIndexingStrategy.class);
	/**
	 * Used only by createDocument for optional enrichment; when null, documents carry no predicate
	 * or subject fields.
	 */
	private final DescribeStrategy mDescribeStrategy;

	/**
	 * Create a new IndexingStrategy.
	 */
	@Inject
	public ConcurrentIndexingStrategy(DescribeStrategy theDescribeStrategy) {
		mDescribeStrategy = theDescribeStrategy;
	}
	
	@Override
	public void index(final SearchIndexConnection theSearchIndex, IndexReader theSource) throws IndexingException {
		LOGGER.debug("Indexing database");

		// At least 10 threads, otherwise twice the processor count: 4 cores gives max(10, 8) = 10,
		// 16 cores gives 32.
		final int nThreads = Math.max(10, Runtime.getRuntime().availableProcessors() * 2);
		// The grouping loops below gather only consecutive entries with equal X, so this iteration
		// must deliver all entries of one literal next to each other.
		final PeekingIterator<UnaryCount> aIter = peekingIterator(selectIterator(theSource, OC, false).context(-2L).iterator());

		final ProgressMonitor aMonitor = minimal("Building Search Index", System.out);
		// Each task holds a semaphore permit from execute until afterExecute, so at most 10000
		// tasks wait in the queue, and the queue of 10001 slots cannot fill up and reject work.
		BlockingThreadPoolExecutor ex = new BlockingThreadPoolExecutor(
				nThreads, nThreads,
				60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(10001),
				new ThreadFactoryBuilder().setPriority(Thread.MAX_PRIORITY).setNameFormat("Waldo.Indexer-%d").build(),
				10000);
		// Shared between worker threads and this loop; compareAndSet keeps only the first failure
		// and ignores later ones.
		final AtomicReference<Throwable> error = Atomics.newReference();
		ex.mExceptionHandler = new ExceptionHandler() {
			public void handleException(Throwable theThrowable) {
				error.compareAndSet(null, theThrowable);
			}
		};
		try {
			theSearchIndex.deleteAll();
			while(aIter.hasNext()) {
				// An IndexingException or unchecked throwable is rethrown as is, anything else is
				// wrapped; this only stops new submissions, and the finally block still waits for
				// tasks already queued.
				if (error.get() != null) {
					Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
					Throwables.propagateIfPossible(error.get());

					throw new IndexingException(error.get());
				}
				// A fresh list per literal, because the submitted task keeps and reads it after
				// this loop moves on.
				LongArrayList aList = new LongArrayList(4);
				final UnaryCount aTriple = aIter.next();
				Value aValue = theSource.getMappings().getValue(aTriple.getX());
				if (aValue instanceof Literal) {
					aList.add(aTriple.getContext());
					// For entries (7,c1), (7,c2), (9,c1), literal 7 collects [c1, c2] and the next
					// outer iteration starts at 9.
					while (aIter.hasNext() && aIter.peek().getX() == aTriple.getX()) {
						aList.add(aIter.next().getContext());
					}
					ex.submit(new BulkIndexLiteral(theSearchIndex, theSource, aTriple.getX(), (Literal)aValue, aList, aMonitor));
				}
				else {
					// skip every entry for this non-literal value
					while (aIter.hasNext() && aIter.peek().getX() == aTriple.getX()) {
						aIter.next();
					}
				}
			}
		} catch (IOException e) {
			throw new IndexingException(e);
		} finally {
			try {
				// Shutdown lets queued tasks finish before the wait; awaitTermination waits up to
				// one hour, and its result is not checked.
				ex.shutdown();
				ex.awaitTermination(1L, TimeUnit.HOURS);
			}
			catch (InterruptedException ie) {
				// If interrupted while waiting, running tasks are interrupted and the caller's
				// interrupt flag is restored.
				ex.shutdownNow();
				Thread.currentThread().interrupt();
			}
			finally {
				// Stopped whatever happens above, so the console progress output always ends.
				aMonitor.stop();
			}
		}
		// Catches failures from tasks that finished after the loop's last check, since these are
		// recorded only during the wait above.
		if (error.get() != null) {
			Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
			Throwables.propagateIfPossible(error.get());

			throw new IndexingException(error.get());
		}
	}
	/**
	 * Task for the full run: no delete is needed because index cleared the whole search index with
	 * deleteAll before submitting any task.
	 */
	private final class BulkIndexLiteral implements Callable<Void> {
		private final SearchIndexConnection mSearchIndexConnection;
		private final IndexReader mIndexReader;
		private final long litID;
		private final Literal literal;
		private final LongArrayList contexts;
		private final ProgressMonitor mMonitor;

		private BulkIndexLiteral(SearchIndexConnection theSearchIndexConnection, IndexReader theIndexReader, long theLitID, Literal theLiteral, LongArrayList theContexts, ProgressMonitor theMonitor) {
			mSearchIndexConnection = theSearchIndexConnection;
			mIndexReader = theIndexReader;
			litID = theLitID;
			contexts = theContexts;
			mMonitor = theMonitor;
			literal = theLiteral;
		}

		@Override
		public Void call() throws Exception {
			Document aDoc = createDocument(mIndexReader, litID, literal, contexts);

			// Progress counts every literal processed, whether or not a document is added.
			mMonitor.increment(1L);

			if (aDoc == null) {
				return null;
			}
			mSearchIndexConnection.addDocument(aDoc);
			return null;
		}
	}

	/**
	 * Wrapper for indexing task. Allows multi-threaded indexing
	 */
	private final class IndexLiteral implements Callable<Void> {
		private final SearchIndexConnection mSearchIndexConnection;
		private final IndexReader mIndexReader;
		private final long litID;
		private final Literal literal;
		private final LongCollection contexts;
		private final ProgressMonitor mMonitor;

		private IndexLiteral(SearchIndexConnection theSearchIndexConnection, IndexReader theIndexReader,long theLitID, Literal theLiteral,LongCollection theContexts, ProgressMonitor theMonitor) {
			mSearchIndexConnection = theSearchIndexConnection;
			mIndexReader = theIndexReader;
			litID = theLitID;
			contexts = theContexts;
			mMonitor = theMonitor;
			literal = theLiteral;
		}

		@Override
		public Void call() throws Exception {
			// A literal that no index entry references any more only has its old document removed.
			boolean deleteOnly = isDeleteOnly();


			if (deleteOnly) {
				// A range from litID to litID inclusive matches just the documents whose id field
				// equals this literal's ID.
				mSearchIndexConnection.deleteDocuments(NumericRangeQuery.newLongRange("id", Integer.MAX_VALUE, litID, litID, true, true));
				return null;
			}

			//re-index this literal
			Document aDoc = createDocument(mIndexReader, litID, literal, contexts);

			mMonitor.increment(1L);

			if (aDoc == null) {
				return null;
			}

			// Deleting before adding makes re-indexing replace the literal's document instead of
			// adding a second one with the same id.
			mSearchIndexConnection.deleteDocuments(NumericRangeQuery.newLongRange("id", Integer.MAX_VALUE, litID, litID, true, true));
			mSearchIndexConnection.addDocument(aDoc);
			return null;
		}

		/**
		 * Uses the OC order when the reader has it, otherwise OSP with the literal in the third
		 * (object) position; returns true when no entry is found.
		 */
		private boolean isDeleteOnly() {

			// should be no contexts
			if (mIndexReader.getOrders().contains(OC)) {

				return !selectIterator(mIndexReader, OC).first(litID).context(-2L).iterator().hasNext();
			}
			else {
				return !selectIterator(mIndexReader, OSP).third(litID).context(-2L).iterator().hasNext();
			}
		}
	}

	/**
	 * Document fields: one id, the literal's string as value, one context field per context, plus
	 * predicate and subject fields from the describe result when enrichment is on.
	 */
	private Document createDocument(IndexReader theIndexReader, long theLiteralID, Literal theLiteral, LongCollection theContexts) {
		Document aDoc = new Document();

		aDoc.add(new WaldoLongField("id", theLiteralID));

		aDoc.add(new Field("value", theLiteral.stringValue(), WaldoValueFieldType.INSTANCE));

		for(LongCursor ctx : theContexts) {			
			aDoc.add(new WaldoLongField("context", ctx.value));
		}
		if(DrasatorConfiguration.get().WALDO_INDEXING_PERFORM_DESCRIBE) {
			if(mDescribeStrategy != null) {
				// The literal's contexts become the active graph passed to the describe strategy.
				long[] aActiveGraph = theContexts.toArray();
				try {
					// A DrasatorException here is printed and swallowed, so the document is still
					// returned with whatever describe fields were added before the failure.
					Graph aGraph = mDescribeStrategy.describe(theIndexReader, aActiveGraph, theLiteral);
					for (Iterator<Statement> it = aGraph.iterator(); it.hasNext();) {
						Statement st = it.next();
						aDoc.add(new Field("predicate", st.getPredicate().toString(), WaldoValueFieldType.INSTANCE));
						Resource subj = st.getSubject();
						// Only URI subjects are recorded; other resources such as blank nodes add
						// no subject field.
						if(subj instanceof URI) {
							aDoc.add(new Field("subject", subj.toString(), WaldoValueFieldType.INSTANCE));
						}
					}
				} catch (DrasatorException e) {
					//Waldo shouldn't crash because of enrichment
					e.printStackTrace();
				}
			}
		}
		return aDoc;
	}
	
	@Override
	public void index(final SearchIndexConnection theSearchIndex, IndexReader theSource, StatementSource theChange) throws IndexingException {
		LOGGER.debug("Re-indexing");
		// get the set of values whose status must be changed
		Iteration<Value, ? extends Exception> aIter = null;

		// A fixed pool of 10 threads with the same queue and 10000-permit bound as the full run.
		BlockingThreadPoolExecutor ex = new BlockingThreadPoolExecutor(
				10, 10,
				60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(10001),
				new ThreadFactoryBuilder().setPriority(Thread.MAX_PRIORITY).setNameFormat("Waldo.Indexer-%d").build(),
				10000);
		final AtomicReference<Throwable> error = Atomics.newReference();
		ex.mExceptionHandler = new ExceptionHandler() {
			public void handleException(Throwable theThrowable) {
				error.compareAndSet(null, theThrowable);
			}
		};

		try {
			// unique ensures each changed object value is submitted at most once per change, even
			// when many changed statements share it.
			aIter = Iterations.unique(Iterations.transform(theChange.iteration(), Statements.object()));
			// Silent monitor: change runs print no progress.
			final ProgressMonitor aMonitor = ProgressMonitor.silent();
			while (aIter.hasNext()) {
				if (error.get() != null) {
					Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
					Throwables.propagateIfPossible(error.get());

					throw new IndexingException(error.get());
				}
				Value aValue = aIter.next();
				if (aValue instanceof Literal) {
					Literal aLiteral = (Literal)aValue;
					// Contexts are read on this thread before submission, so each task receives a
					// ready collection.
					long aLitID = theSource.getMappings().getID(aLiteral);
					ex.submit(new IndexLiteral(theSearchIndex, theSource, aLitID, aLiteral, getContexts(theSource, aLitID), aMonitor));
				}
			}
			// Waiting inside the try means an interrupt or failure here still goes through the
			// catch blocks below.
			try {
				ex.shutdown();
				ex.awaitTermination(1L, TimeUnit.HOURS);
			}
			catch (InterruptedException ie) {
				ex.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		catch(IndexingException ie) {
			// Rethrown unwrapped so callers see the original IndexingException rather than one
			// wrapped again by the next catch.
			throw ie;
		}
		catch (Exception e) {
			throw new IndexingException(e);
		}
		finally {
			// Repeated here so the pool stops taking work when the loop throws before reaching the
			// shutdown above; the iteration is always closed.
			ex.shutdown();
			Iterations.closeQuietly(aIter);
		}
		if (error.get() != null) {
			Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
			Throwables.propagateIfPossible(error.get());

			throw new IndexingException(error.get());
		}
	}

	/**
	 * Returns the contexts holding the literal as an object: OC entries when that order exists,
	 * otherwise OSP quads gathered into a set, so each context appears once even when several
	 * quads in one context contain the literal.
	 */
	private LongCollection getContexts(IndexReader aConn, long litID) throws IndexException {
		//get the active graphs
		if (!aConn.getOrders().contains(OC)) {
			LongOpenHashSet aContexts = new LongOpenHashSet();
			Iterator<Quad> itCon = selectIterator(aConn, OSP, false).third(litID).context(-2L).iterator();
			while (itCon.hasNext()) {
				aContexts.add(itCon.next().getContext());
			}

			return aContexts;
		}
		else {
			Iterator<UnaryCount> itCon = selectIterator(aConn, OC, false).first(litID).context(-2L).iterator();
			LongArrayList contexts = new LongArrayList();

			while (itCon.hasNext()) {
				contexts.add(itCon.next().getContext());
			}

			return contexts;
		}
	}
	
    // Receives failures of executed tasks
    public interface ExceptionHandler {
        /**
         * Called on pool worker threads from afterExecute, so implementations may run
         * concurrently; the handlers in index use an AtomicReference for that reason.
         */
        void handleException(Throwable e);
    }

    /**
     * A ThreadPoolExecutor whose execute blocks the submitting thread instead of growing the queue
     * without limit; permits are taken in execute and returned in afterExecute or when execution
     * fails.
     */
    public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {
        private final Semaphore semaphore;
        /**
         * Default discards failures; both index methods assign a recording handler directly before
         * submitting tasks.
         */
        private ExceptionHandler mExceptionHandler = new SilentExceptionHandler();

        public BlockingThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                          TimeUnit unit, BlockingQueue<Runnable> workQueue, int boundedSize) {
            super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue);
            semaphore = new Semaphore(boundedSize);
        }

        public BlockingThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                          TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                          ThreadFactory threadFactory, int boundedSize) {
            super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, threadFactory);
            semaphore = new Semaphore(boundedSize);
        }

        public BlockingThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                          TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                          RejectedExecutionHandler handler, int boundedSize) {
            super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, handler);
            semaphore = new Semaphore(boundedSize);
        }

        public BlockingThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                          TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                          ThreadFactory threadFactory,
                                          RejectedExecutionHandler handler, int boundedSize) {
            super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
            semaphore = new Semaphore(boundedSize);

        }

        public void execute(Runnable task) {

            boolean aSemaphoreAcquired = false;
            boolean aInterrupted = false;

            // Blocks the caller until one of the boundedSize permits is free, so at most 10000
            // tasks are queued or running at once. On interrupt the wait is retried and the flag
            // restored afterwards, so a submit never gives up part way.
            do {
                try {
                    this.semaphore.acquire();
                    aSemaphoreAcquired = true;
                } catch (InterruptedException e) {
                    //keep trying
                    aInterrupted = true;
                }

            } while (!aSemaphoreAcquired);
            if (aInterrupted) {
                Thread.currentThread().interrupt();
            }

            try {
                // If the pool rejects or fails to accept the task, the permit is returned so a
                // failed submit does not shrink capacity.
                super.execute(task);
            } catch (final RuntimeException e) {
                this.semaphore.release();
                throw e;
            } catch (final Error e) {
                this.semaphore.release();
                throw e;
            }
        }

        /**
         * submit wraps each Callable in a FutureTask, which catches the task's exception itself,
         * so t is null for those tasks and the failure has to be read back through the future.
         */
        protected void afterExecute(Runnable r, Throwable t) {
            this.semaphore.release();
            super.afterExecute(r, t);

            Throwable cause = t;
            if (cause == null && r instanceof Future<?>) {
                try {
                    Future<?> future = (Future<?>) r;
                    // isDone guards against blocking in get; for a finished FutureTask, get
                    // rethrows the task's failure as an ExecutionException whose cause is the
                    // original exception.
                    if (future.isDone())
                        future.get();
                } catch (CancellationException ce) {
                    cause = ce;
                } catch (ExecutionException ee) {
                    cause = ee.getCause();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); // ignore/reset
                }
            }

            // Send the cause or captured exception to the provided handler.
            if (cause != null) {
                mExceptionHandler.handleException(cause);
            }
        }
    }

    /**
     * Default handler for executors that are given no other handler.
     */
    public static class SilentExceptionHandler implements ExceptionHandler {
        public void handleException(Throwable e) {
            // Do nothing
        }
    }

	
}
