/*
 * Builds and refreshes a Lucene search index of literal values held in an IndexReader, with one
 * document per literal. The full index method clears the search index and scans the OC order. It
 * groups consecutive entries that share an X value, collects their contexts, and submits a
 * BulkIndexLiteral task per literal to a bounded thread pool. The incremental index method takes
 * the distinct objects of a change set, reads each literal's contexts through getContexts, and
 * submits IndexLiteral tasks that replace or remove that literal's document. Both task types build
 * documents with createDocument. Worker failures reach a shared AtomicReference through
 * afterExecute and are rethrown to the caller.
 */
package com.selrobex.drasator.search.waldo;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongCollection;
import com.carrotsearch.hppc.LongOpenHashSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Statements;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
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

/**
 * A Concurrent Indexing Strategy for the {@link SearchIndexConnection}
 */

final class ConcurrentIndexingStrategy implements IndexingStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentIndexingStrategy.class);

    /**
     * Optional describe source; createDocument skips the describe step when this is null or the
     * configuration flag is off.
     */
    private final DescribeStrategy mDescribeStrategy;

    @Inject
    public ConcurrentIndexingStrategy(final DescribeStrategy theDescribeStrategy) {
        mDescribeStrategy = theDescribeStrategy;
    }

    /**
     * Rebuilds the whole search index from theSource and returns only after the pool has shut down
     * and drained, waiting at most one hour. The first worker failure is rethrown as-is when it is
     * an IndexingException or unchecked, and wrapped in an IndexingException otherwise.
     */
    public void index(final SearchIndexConnection theSearchIndex, final IndexReader theSource) throws IndexingException {
        LOGGER.debug("Indexing database");

        // Over provision threads relative to the available processors
        final int nThreads = Math.max(10, Runtime.getRuntime().availableProcessors() * 2);

        // The index order we'll use for scanning
        final PeekingIterator<UnaryCount> aIter = Iterators2.peekingIterator(IndexOrders.selectIterator(theSource, IndexOrder.OC, false).context(-2).iterator());

        // Prints to System.out and is advanced once per BulkIndexLiteral task.
        final ProgressMonitor aMonitor = ProgressMonitor.minimal("Building Search Index", System.out);

        // The semaphore allows 10000 outstanding tasks, queued or running, and the queue holds
        // 10001. The queue therefore never fills, and a burst of submissions blocks the scanning
        // thread instead of being rejected.
        final BlockingThreadPoolExecutor ex = new BlockingThreadPoolExecutor(nThreads, nThreads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10001),
                                                                            new ThreadFactoryBuilder().setPriority(Thread.MAX_PRIORITY).setNameFormat("Waldo.Indexer-%d").build(), 10000);

        final AtomicReference<Throwable> error = Atomics.newReference();

        // Installed before any task is submitted, so failures are recorded from the first task on
        // instead of going to the silent default handler.
        ex.mExceptionHandler = new ExceptionHandler() {
            @Override
            public void handleException(Throwable theThrowable) {
                // Keeps only the first failure; later ones are dropped because the slot is no
                // longer null.
                error.compareAndSet(null, theThrowable);
            }
        };

        try {

            // Done before the scan because BulkIndexLiteral only adds documents and never deletes
            // old ones.
            theSearchIndex.deleteAll();
            while (aIter.hasNext()) {
                // Stops the scan as soon as any task has failed. The finally block still shuts the
                // pool down and waits for already-queued tasks before the exception leaves this
                // method.
                if (error.get() != null) {
                    Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
                    Throwables.propagateIfPossible(error.get());
                    throw new IndexingException(error.get());
                }
                // A fresh list is needed each pass because the submitted task keeps this list; 4
                // is only the starting capacity.
                LongArrayList aList = new LongArrayList(4);
                UnaryCount aTriple = aIter.next();
                // Maps the numeric X id back to its RDF value so that non-literals can be skipped.
                Value aValue = theSource.getMappings().getValue(aTriple.getX());
                if (aValue instanceof Literal) {
                    aList.add(aTriple.getContext());
                    // Collects the contexts of each following entry with the same X. For example,
                    // entries (7,c1), (7,c2), (9,c1) give literal 7 the list [c1, c2] and leave
                    // (9,c1) for the next pass.
                    while (aIter.hasNext() && aIter.peek().getX() == aTriple.getX()) {
                        aList.add(aIter.next().getContext());
                    }
                    ex.submit(new BulkIndexLiteral(theSearchIndex, theSource, aTriple.getX(), (Literal) aValue, aList, aMonitor));
                }
                else {
                    // Non-literal values are skipped, but their remaining entries must still be
                    // consumed so that the next pass starts at a new X.
                    while (aIter.hasNext() && aIter.peek().getX() == aTriple.getX()) {
                        aIter.next();
                    }
                }
            }
        }
        catch (IOException e) {
            throw new IndexingException(e);
        } finally {
            try {
                // Runs on both success and failure. Shutdown lets queued tasks finish, and the
                // wait is capped at one hour; after a timeout the method carries on without
                // waiting further.
                ex.shutdown();
                ex.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException ie) {
                // On interrupt, running tasks are interrupted and the caller's interrupt flag is
                // restored.
                ex.shutdownNow();
                Thread.currentThread().interrupt();
            } finally {
                aMonitor.stop();
            }
        }

        // Checked again after the pool drains, because a task may fail after the scan's last
        // check.
        if (error.get() != null) {
            Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
            Throwables.propagateIfPossible(error.get());
            throw new IndexingException(error.get());
        }
    }

    /**
     * Task used by the full rebuild: it builds one document and adds it without deleting anything
     * first, since deleteAll already ran. The monitor advances even when no document is added.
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
            mMonitor.increment(1);
            if(aDoc == null){
                return null;
            }
            mSearchIndexConnection.addDocument(aDoc);
            return null;
        }
    }

    /**
     * Task used by incremental re-indexing of one literal: it removes any document with this
     * literal's id and adds a fresh one, or only removes it when the literal no longer appears in
     * the store.
     */
    private final class IndexLiteral implements Callable<Void> {
        private final SearchIndexConnection mSearchIndexConnection;
        private final IndexReader mIndexReader;
        private final long litID;
        private final Literal literal;
        private final LongCollection contexts;
        private final ProgressMonitor mMonitor;


        private IndexLiteral(SearchIndexConnection theSearchIndexConnection, IndexReader theIndexReader, long theLitID, Literal theLiteral, LongCollection theContexts, ProgressMonitor theMonitor) {
            mSearchIndexConnection = theSearchIndexConnection;
            mIndexReader = theIndexReader;
            litID = theLitID;
            contexts = theContexts;
            mMonitor = theMonitor;
            literal = theLiteral;
        }

        @Override
        public Void call() throws Exception {
            boolean deleteOnly = isDeleteOnly();
            if(deleteOnly){
                // Both range bounds are litID and inclusive, so this matches exactly the documents
                // whose id field is this literal.
                mSearchIndexConnection.deleteDocuments(NumericRangeQuery.newLongRange("id", Integer.MAX_VALUE, litID, litID, true, true));
                return null;
            }
            Document aDoc = createDocument(mIndexReader, litID, literal, contexts);
            mMonitor.increment(1);
            if(aDoc == null){
                return null;
            }
            // Deleting before adding leaves the literal with a single current document instead of
            // a stale one alongside the new one.
            mSearchIndexConnection.deleteDocuments(NumericRangeQuery.newLongRange("id", Integer.MAX_VALUE, litID, litID, true, true));
            mSearchIndexConnection.addDocument(aDoc);
            return null;
        }

        /**
         * True when no entry with this literal id remains. It checks the OC order when the reader
         * has it, and otherwise scans OSP with the literal id as the third component.
         */
        private boolean isDeleteOnly() {
            if(mIndexReader.getOrders().contains(IndexOrder.OC)){
                return !IndexOrders.selectIterator(mIndexReader, IndexOrder.OC).first(litID).context(-2).iterator().hasNext();
            }
            return !IndexOrders.selectIterator(mIndexReader, IndexOrder.OSP).third(litID).context(-2).iterator().hasNext();
        }
    }

    /**
     * Adds the literal id, its string value and one context field per entry in theContexts. When
     * describe is enabled, it also adds a predicate field per describe statement and a subject
     * field for URI subjects. A DrasatorException from describe is printed, and the document is
     * returned without describe fields.
     */
    private Document createDocument(IndexReader theIndexReader, long theLiteralID, Literal theLiteral, LongCollection theContexts) {
        Document aDoc = new Document();

        aDoc.add(new WaldoLongField("id", theLiteralID));
        aDoc.add(new Field("value", theLiteral.stringValue(), WaldoValueFieldType.INSTANCE));

        for (LongCursor ctx : theContexts) {
            aDoc.add(new WaldoLongField("context", ctx.value));
        }


        if(DrasatorConfiguration.get().WALDO_INDEXING_PERFORM_DESCRIBE && mDescribeStrategy != null){
            // The literal's contexts become the set of active graphs passed to describe.
            long[] aActiveGraph = theContexts.toArray();

            try {
                Graph aGraph = mDescribeStrategy.describe(theIndexReader, aActiveGraph, theLiteral);

                Iterator<Statement> it = aGraph.iterator();
                while(it.hasNext()){
                    Statement st= it.next();
                    // One predicate field is added per statement, even when predicates repeat.
                    // Subjects that are not URIs add no subject field.
                    aDoc.add(new Field("predicate", st.getPredicate().toString(), WaldoValueFieldType.INSTANCE));
                    Resource subj = st.getSubject();
                    if(subj instanceof URI){
                        aDoc.add(new Field("subject", subj.toString(), WaldoValueFieldType.INSTANCE));
                    }
                }
            } catch (DrasatorException e) {
                e.printStackTrace();
            }

        }

        return aDoc;
    }



    /**
     * Re-indexes only the literals that appear as objects in theChange, using a fixed pool of 10
     * threads and a silent monitor. Each literal's id is looked up, its current contexts are read,
     * and an IndexLiteral task updates or removes its document. Failures are rethrown as in the
     * full index method.
     */
    public void index(final SearchIndexConnection theSearchIndex, final IndexReader theSource, final StatementSource theChange) throws IndexingException {
        LOGGER.debug("Re-indexing");

        Iteration<Value, ? extends Exception> aIter = null;

        final BlockingThreadPoolExecutor  ex = new BlockingThreadPoolExecutor (10, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10001),
                                             new ThreadFactoryBuilder().setPriority(Thread.MAX_PRIORITY).setNameFormat("Waldo.Indexer-%d").build(), 10000);

        final AtomicReference<Throwable> error = Atomics.newReference();

        ex.mExceptionHandler = new ExceptionHandler() {
            @Override
            public void handleException(Throwable theThrowable) {
                error.compareAndSet(null, theThrowable);
            }
        };

        try {
            // we only count as literals the things which have actually occurred, and which are listed as an object
            aIter = Iterations.unique(Iterations.transform(theChange.iteration(),
                                                          Statements.object()
                                                          ));

            ProgressMonitor aMonitor = ProgressMonitor.silent();

            while (aIter.hasNext()) {
                if (error.get() != null) {
                    Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
                    Throwables.propagateIfPossible(error.get());
                    throw new IndexingException(error.get());
                }
                Value aValue = aIter.next();
                if (aValue instanceof Literal) {
                    Literal aLiteral = (Literal) aValue;
                    // getContexts runs on this thread before submission, so each task receives the
                    // contexts as they were at submit time.
                    long aLitID = theSource.getMappings().getID(aLiteral);
                    ex.submit(new IndexLiteral(theSearchIndex, theSource, aLitID, aLiteral, getContexts(theSource, aLitID), aMonitor));
                }
            }
            // On the success path the pool is shut down and awaited here. When an exception leaves
            // the loop, only the finally's shutdown runs, so queued tasks still execute but
            // nothing waits for them.
            try {
                ex.shutdown();
                ex.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException ie) {
                ex.shutdownNow();
                Thread.currentThread().interrupt();
            }

        } catch (IndexingException e) {
           // Lets the IndexingException from the failure check pass through unwrapped; every other
           // exception is wrapped below.
           throw e;
        } catch (Exception e) {
            throw new IndexingException(e);
        }
        finally {
            ex.shutdown();
            // Closes the change iteration even when the loop failed.
            Iterations.closeQuietly(aIter);
        }
        if (error.get() != null) {
            Throwables.propagateIfInstanceOf(error.get(), IndexingException.class);
            Throwables.propagateIfPossible(error.get());
            throw new IndexingException(error.get());
        }
    }

    /**
     * Returns every context the literal occurs in. Without an OC order, it scans OSP with the
     * literal as the third component and collects into a hash set, which drops duplicates; with an
     * OC order, it collects OC entries into a list in iteration order.
     */
    private LongCollection getContexts(final IndexReader aConn, final long litID) throws IndexException {
        if (!aConn.getOrders().contains(IndexOrder.OC)) {

            LongOpenHashSet aContexts = new LongOpenHashSet();

            // we only want the graphs which the literals originated from
            Iterator<Quad> itCon = IndexOrders.selectIterator(aConn, IndexOrder.OSP, false).third(litID).context(-2).iterator();

            while (itCon.hasNext()) {
                aContexts.add(itCon.next().getContext());
            }

            return aContexts;
        }
        else {
            Iterator<UnaryCount> itCon = IndexOrders.selectIterator(aConn, IndexOrder.OC, false).first(litID).context(-2).iterator();

            LongArrayList contexts = new LongArrayList();

            while (itCon.hasNext()) {
                contexts.add(itCon.next().getContext());
            }

            return contexts;
        }
    }

    /**
     * Thread pool whose execute blocks the caller once theBoundedSize tasks are outstanding,
     * instead of rejecting them. Each execute takes a semaphore permit, and afterExecute gives it
     * back, or execute does if the pool refuses the task.
     */
    public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

        private final Semaphore semaphore;
        /**
         * Indexing methods replace this handler; by default, failures are dropped.
         */
        private ExceptionHandler mExceptionHandler = new SilentExceptionHandler();

        public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime,
                                          TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, int theBoundedSize) {
            super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue);
            semaphore = new Semaphore(theBoundedSize);
        }

        public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime,
                                          TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, ThreadFactory theThreadFactory, int theBoundedSize) {
            super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theThreadFactory);
            semaphore = new Semaphore(theBoundedSize);
        }

        public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime,
                                          TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, RejectedExecutionHandler theRejectedExecutionHandler, int theBoundedSize) {
            super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theRejectedExecutionHandler);
            semaphore = new Semaphore(theBoundedSize);
        }

        public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime,
                                          TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, ThreadFactory theThreadFactory,
                                          RejectedExecutionHandler theRejectedExecutionHandler, int theBoundedSize) {
            super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theThreadFactory, theRejectedExecutionHandler);
            semaphore = new Semaphore(theBoundedSize);
        }

        @Override
        public void execute(Runnable task)
        {
            boolean aSemaphoreAcquired = false;
            // Retries acquire after an interrupt and swallows it, so a waiting submitter keeps
            // waiting for a permit.
            do {
                try {
                    semaphore.acquire();
                    aSemaphoreAcquired = true;
                } catch (InterruptedException e) {}
            } while (!aSemaphoreAcquired);

            // Returns the permit when the pool refuses the task, for example with
            // RejectedExecutionException after shutdown, so refused tasks never hold permits.
            try {
                super.execute(task);
            } catch (final RuntimeException e) {
                semaphore.release();
                throw e;
            }
            catch (final Error e) {
                semaphore.release();
                throw e;
            }
        }

        @Override
        protected void afterExecute(final Runnable r, final Throwable t) {
            // The permit is released first, so an exception from the handler below cannot keep it.
            semaphore.release();
            super.afterExecute(r, t);
            Throwable aCause = t;
            // Tasks sent through submit are wrapped in a FutureTask, which catches the task's
            // exception and leaves t null. The failure is therefore recovered from the future's
            // get, where ExecutionException carries the real cause.
            if (aCause == null && r instanceof Future) {
                try {
                    Future<?> future = (Future<?>) r;
                    // A FutureTask that has run reports isDone, so get returns at once here.
                    if (future.isDone()) {
                        future.get();
                    }
                } catch (final CancellationException ce) {
                    aCause = ce;
                } catch (final ExecutionException ee) {
                    aCause = ee.getCause();
                } catch (final InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            if (aCause != null) {
                mExceptionHandler.handleException(aCause);
            }
        }

    }

    /**
     * Default handler that ignores every failure.
     */
    public static class SilentExceptionHandler implements  ExceptionHandler {
        @Override
        public void handleException(final Throwable theThrowable) {

        }
    }
    /**
     * Receives a failed task's cause on the worker thread that ran the task.
     */
    public interface ExceptionHandler {
        void handleException(Throwable theThrowable);
    }
}
