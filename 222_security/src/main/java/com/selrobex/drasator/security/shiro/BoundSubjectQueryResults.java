/*
 * Binds a given Shiro subject to the current thread while query results are read, so row
 * production runs as that subject. Each withSubject overload picks the wrapper that matches the
 * result type. All four wrappers share WithSubject. On the first computeNext call it saves the
 * thread's current subject, binds the given one, and then pulls rows from the wrapped result.
 * close closes the wrapped result and then restores the saved subject, or unbinds if there was
 * none.
 */
package com.selrobex.drasator.security.shiro;

import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * <p>Wrap different types of query results objects:
 * <li><code>SelectQueryResult</code></li>
 * <li><code>BooleanQueryResult</code></li>
 * <li><code>GraphQueryResult</code></li>
 * <li><code>PathQueryResult</code></li>
 */
public class BoundSubjectQueryResults {

    /**
     * Create new <code>QueryResult</code> wrapper, see {@link QueryResult}
     *
     * @param results
     * @param subject
     * @return <code>QueryResult</code> result
     */
    public static SelectQueryResult withSubject(final SelectQueryResult results, final Subject subject) {
        return new SelectResults(results, subject);
    }

    /**
     * Create new <code>QueryResult</code> wrapper, see {@link QueryResult}
     *
     * @param results
     * @param subject
     * @return <code>QueryResult</code> result
     */
    public static BooleanQueryResult withSubject(final BooleanQueryResult results, final Subject subject) {
        return new BooleanResults(results, subject);
    }

    /**
     * Create new <code>QueryResult</code> wrapper, see {@link QueryResult}
     *
     * @param results
     * @param subject
     * @return <code>QueryResult</code> result
     */
    public static GraphQueryResult withSubject(final GraphQueryResult results, final Subject subject) {
        return new GraphResults(results, subject);
    }

    public static PathQueryResult withSubject(final PathQueryResult results, final Subject subject) {
        return new PathResults(results, subject);
    }

    /**
     * Guava's AbstractIterator calls computeNext lazily from hasNext or next, so the subject is
     * bound only when the first row is asked for, not when the wrapper is built.
     */
    private abstract static class WithSubject<T> extends AbstractIterator<T> implements QueryResult<T> {

        /**
         * Package visible so each subclass can cast it back to its own result type to forward
         * metadata calls.
         */
        final QueryResult<T> mResult;

        private final Subject mSubject;

        /**
         * Subject bound on this thread before iteration began; null means the thread had none.
         */
        private Subject mPrevSubject;

        /**
         * Stays true until computeNext first runs; it gates both the one-time bind and the restore
         * in close.
         */
        private boolean mFirst = true;

        WithSubject(final QueryResult<T> theResult, final Subject theSubject) {
            mResult = theResult;
            mSubject = theSubject;
        }

        @Override
        protected T computeNext() {
            if (mFirst) {
                mPrevSubject = ThreadContext.getSubject();
                ThreadContext.bind(mSubject);
            }
            // Cleared after the first call so later rows do not overwrite mPrevSubject with the
            // subject this wrapper bound itself.
            mFirst = false;

            // When the wrapped result runs out, endOfData marks the iterator finished, and
            // AbstractIterator does not call computeNext again.
            return mResult.hasNext() ? mResult.next() : endOfData();
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void close() {
            // The finally block restores the thread's subject even when closing the wrapped result
            // throws.
            try {
                mResult.close();
            }
            finally {
                // If iteration never started, nothing was bound, so close leaves the thread's
                // subject as it is.
                if (!mFirst) {
                    // Unbinding instead of binding null returns the thread to its earlier state of
                    // having no subject.
                    if (mPrevSubject == null) {
                        ThreadContext.unbindSubject();
                    } else {
                        ThreadContext.bind(mPrevSubject);
                    }
                }
            }
        }

    }

    static final class SelectResults extends WithSubject<BindingSet> implements SelectQueryResult {
        SelectResults(SelectQueryResult theResult, Subject theSubject) {
            super(theResult, theSubject);
        }

        @Override
        public List<String> variables() throws QueryExecutionFailure {
            // The cast holds because the constructor accepts only a SelectQueryResult.
            return ((SelectQueryResult) mResult).variables();
        }
    }

    /**
     * Only the result type differs here; iteration and close come from WithSubject.
     */
    static final class BooleanResults extends WithSubject<Boolean> implements BooleanQueryResult {

        BooleanResults(BooleanQueryResult theResult, Subject theSubject) {
            super(theResult, theSubject);
        }

    }

    static final class GraphResults extends WithSubject<Statement> implements GraphQueryResult {

        GraphResults(GraphQueryResult theResult, Subject theSubject) {
            super(theResult, theSubject);
        }

        @Nonnull
        @Override
        public Namespaces namespaces() {
            // Metadata calls run under whatever subject the thread holds at that moment, since
            // only computeNext binds one.
            return ((GraphQueryResult) mResult).namespaces();
        }
    }

    static final class PathResults extends WithSubject<Path> implements PathQueryResult {

        PathResults(PathQueryResult theResult, Subject theSubject) {
            super(theResult, theSubject);
        }

        @Override
        public List<String> getPathStartVariableNames() {
            // Each path metadata call is forwarded unchanged to the wrapped path result.
            return ((PathQueryResult) mResult).getPathStartVariableNames();
        }

        @Override
        public List<String> getPathEndVariableNames() {
            return ((PathQueryResult) mResult).getPathEndVariableNames();
        }

        @Override
        public List<String> getEdgeVariableNames() {
            return ((PathQueryResult) mResult).getEdgeVariableNames();
        }
    }
}
