package com.drasator.stark.query.io;

import com.selrobex.common.cancellation.CancellationPoint;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.impl.SelectQueryResultImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Parsers of query result formats, and reading of query results. The SPARQL result formats are read through Sesame's
 * query result IO; parsers of other formats can be {@link #register registered}.
 */
public final class QueryResultParsers {

    private static final Map<QueryResultFormat, SelectQueryResultParser> PARSERS = new ConcurrentHashMap<>();

    private QueryResultParsers() {
        throw new AssertionError();
    }

    public static void register(@Nonnull final SelectQueryResultParser theParser) {
        PARSERS.put(theParser.format(), theParser);
    }

    /**
     * The parser of the SELECT results format, if it can be read.
     */
    @Nonnull
    public static Optional<SelectQueryResultParser> forSelectFormat(@Nonnull final QueryResultFormat theFormat) {
        final SelectQueryResultParser aParser = PARSERS.get(theFormat);
        if (aParser != null) {
            return Optional.of(aParser);
        }
        if (theFormat.isSelect() && SesameQueryResultIO.toSesame(theFormat) != null) {
            return Optional.of(SesameQueryResultIO.selectParser(theFormat));
        }
        return Optional.empty();
    }

    @Nonnull
    public static Optional<SelectQueryResultParser> forFormat(@Nonnull final QueryResultFormat theFormat) {
        return forSelectFormat(theFormat);
    }

    /**
     * Read all the solutions of the input.
     */
    @Nonnull
    public static SelectQueryResult readSelect(@Nonnull final InputStream theInput, @Nonnull final QueryResultFormat theFormat) throws IOException {
        final SelectQueryResultParser aParser = forSelectFormat(theFormat)
                                                        .orElseThrow(() -> new IllegalArgumentException("No parser for " + theFormat));
        final List<String> aVariables = new ArrayList<>();
        final List<BindingSet> aSolutions = new ArrayList<>();
        aParser.parse(theInput, new SelectQueryResultHandler() {
            @Override
            public void variables(@Nonnull final List<String> theVariables) {
                aVariables.addAll(theVariables);
            }

            @Override
            public void handle(@Nonnull final BindingSet theBindings) {
                aSolutions.add(theBindings);
            }
        });
        return new SelectQueryResultImpl(aVariables, aSolutions);
    }

    /**
     * Read all the solutions of the file, in the format its name gives.
     */
    @Nonnull
    public static SelectQueryResult readSelect(@Nonnull final Path theFile) throws IOException {
        final QueryResultFormat aFormat = QueryResultFormats.selectFormats().forFile(theFile)
                                                            .orElseThrow(() -> new IllegalArgumentException("Unknown results format of " + theFile));
        try (InputStream aInput = Files.newInputStream(theFile)) {
            return readSelect(aInput, aFormat);
        }
    }

    /**
     * Read the answer of an ASK query.
     */
    public static boolean readBoolean(@Nonnull final InputStream theInput, @Nonnull final QueryResultFormat theFormat) throws IOException {
        if (SesameQueryResultIO.toSesame(theFormat) == null || theFormat.isSelect()) {
            throw new IllegalArgumentException("No parser for " + theFormat);
        }
        return SesameQueryResultIO.parseBoolean(theInput, theFormat);
    }

    /**
     * Parses the results on the executor while the caller reads them: solutions are handed over in batches of
     * {@code theBatchSize} through a queue of a few batches, so a large result is never held in memory at once.
     * {@code theOnEnd} runs once, when the results are exhausted or closed; a parse failure is thrown to the reader
     * as {@code theOnError} maps it. Cancelling {@code theCancel} or closing the result stops the parser.
     */
    @Nonnull
    public static SelectQueryResult readSelectAsync(@Nonnull final InputStream theInput, @Nonnull final ExecutorService theExecutor,
                                                    @Nonnull final QueryResultFormat theFormat, final int theBatchSize,
                                                    @Nonnull final CancellationPoint theCancel, @Nonnull final Runnable theOnEnd,
                                                    @Nonnull final Function<? super Exception, ? extends RuntimeException> theOnError) {
        final SelectQueryResultParser aParser = forSelectFormat(theFormat)
                                                        .orElseThrow(() -> new IllegalArgumentException("No parser for " + theFormat));
        final AsyncSelectQueryResult aResult = new AsyncSelectQueryResult(Math.max(1, theBatchSize), theCancel, theOnEnd, theOnError);
        theExecutor.execute(() -> aResult.produce(aParser, theInput));
        return aResult;
    }

    /**
     * The reading side of {@link #readSelectAsync}; {@link #produce} is the parsing side.
     */
    private static final class AsyncSelectQueryResult implements SelectQueryResult {
        private static final Object END = new Object();

        private final BlockingQueue<Object> mQueue = new ArrayBlockingQueue<>(4);
        private final CompletableFuture<List<String>> mVariables = new CompletableFuture<>();
        private final CountDownLatch mParserDone = new CountDownLatch(1);
        private final int mBatchSize;
        private final CancellationPoint mCancel;
        private final Runnable mOnEnd;
        private final Function<? super Exception, ? extends RuntimeException> mOnError;

        private volatile boolean mClosed;
        private boolean mEnded;
        private java.util.Iterator<BindingSet> mBatch = java.util.Collections.emptyIterator();

        AsyncSelectQueryResult(final int theBatchSize, final CancellationPoint theCancel, final Runnable theOnEnd,
                               final Function<? super Exception, ? extends RuntimeException> theOnError) {
            mBatchSize = theBatchSize;
            mCancel = theCancel;
            mOnEnd = theOnEnd;
            mOnError = theOnError;
        }

        void produce(final SelectQueryResultParser theParser, final InputStream theInput) {
            final List<List<BindingSet>> aBatch = new ArrayList<>(1);
            aBatch.add(new ArrayList<>(mBatchSize));
            try {
                theParser.parse(theInput, new SelectQueryResultHandler() {
                    @Override
                    public void variables(@Nonnull final List<String> theVars) {
                        mVariables.complete(new ArrayList<>(theVars));
                    }

                    @Override
                    public void handle(@Nonnull final BindingSet theBindings) {
                        checkRunning();
                        aBatch.get(0).add(theBindings);
                        if (aBatch.get(0).size() >= mBatchSize) {
                            put(aBatch.get(0));
                            aBatch.set(0, new ArrayList<>(mBatchSize));
                        }
                    }
                });
                mVariables.complete(new ArrayList<>());
                if (!aBatch.get(0).isEmpty()) {
                    put(aBatch.get(0));
                }
                put(END);
            }
            catch (Exception e) {
                mVariables.completeExceptionally(e);
                try {
                    while (!mClosed && !mQueue.offer(e, 100, TimeUnit.MILLISECONDS)) {
                        // wait for the reader to take the solutions parsed before the failure
                    }
                }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            finally {
                mParserDone.countDown();
            }
        }

        private void put(final Object theItem) {
            try {
                while (!mQueue.offer(theItem, 100, TimeUnit.MILLISECONDS)) {
                    checkRunning();
                }
                checkRunning();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new QueryResultHandlerException(e);
            }
        }

        private void checkRunning() {
            if (mClosed) {
                throw new QueryResultHandlerException("The query results were closed");
            }
            if (mCancel.isCancelled()) {
                throw new QueryResultHandlerException(String.valueOf(mCancel.getCancellationMessage()));
            }
        }

        @Nonnull
        @Override
        public List<String> variables() throws QueryExecutionFailure {
            try {
                return mVariables.get();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new QueryExecutionFailure(e);
            }
            catch (ExecutionException e) {
                throw failure(e.getCause());
            }
        }

        private RuntimeException failure(final Throwable theCause) {
            return mOnError.apply(theCause instanceof Exception ? (Exception) theCause : new QueryExecutionFailure(theCause));
        }

        @Override
        public boolean hasNext() throws QueryExecutionFailure {
            while (!mBatch.hasNext()) {
                if (mEnded || mClosed) {
                    return false;
                }
                final Object aItem;
                try {
                    aItem = mQueue.take();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new QueryExecutionFailure(e);
                }
                if (aItem == END) {
                    end();
                    return false;
                }
                if (aItem instanceof Exception) {
                    end();
                    throw failure((Exception) aItem);
                }
                @SuppressWarnings("unchecked")
                final List<BindingSet> aSolutions = (List<BindingSet>) aItem;
                mBatch = aSolutions.iterator();
            }
            return true;
        }

        private void end() {
            if (!mEnded) {
                mEnded = true;
                mOnEnd.run();
            }
        }

        @Override
        public BindingSet next() throws QueryExecutionFailure {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mBatch.next();
        }

        @Override
        public void close() throws QueryExecutionFailure {
            if (mClosed) {
                return;
            }
            mClosed = true;
            try {
                // the parser stops at its next solution; the response is released only after it stopped reading
                while (!mParserDone.await(100, TimeUnit.MILLISECONDS)) {
                    mQueue.clear();
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mQueue.clear();
            end();
        }
    }
}
