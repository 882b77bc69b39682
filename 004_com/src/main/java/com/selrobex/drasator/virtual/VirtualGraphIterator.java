/*
 * Streams results produced by running a queue of triples maps against a database. For each
 * mapping, a materialization context returns a result set together with arrays of value
 * generators. For every row, the iterator applies each generator array in turn through
 * computeValue and skips null results. When a mapping's rows run out, it closes that result set
 * and moves to the next mapping. The nested statement source builds a new context and iterator
 * each time it is read, as statements or as quads.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.collect.Queues;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VirtualGraphIterator<T> extends CloseableIterator.AbstractCloseableIterator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphIterator.class);

    /**
     * Mappings still to run; each is removed when its query starts, so it is never run twice by
     * one iterator.
     */
    private final Queue<TriplesMap> mMappings;

    private final MaterializationContext mMatCtx;

    /**
     * Generator arrays for the current mapping; each array is applied once per row.
     */
    protected List<ValueGenerator[]> mStmts;

    protected Iterator<ValueGenerator[]> mStmtIt = Collections.emptyIterator();

    protected ResultSet mResult;

    /**
     * Starts true with mResult null, so the first computeNext goes straight to nextMapping.
     */
    protected boolean mAtEnd = true;

    protected VirtualGraphIterator(Iterable<TriplesMap> triplesMaps, MaterializationContext matCtx) {
        mMappings = Queues.newArrayDeque(triplesMaps);
        mMatCtx = matCtx;
        Disposables.markCreated(this);
    }

    protected boolean nextResult() throws SQLException {
        // Advances the cursor and records whether the result set is exhausted; a null mResult is
        // not allowed here.
        mAtEnd = !mResult.next();
        return !mAtEnd;
    }

    @Override
    public void close() {
        // Errors from closing the result set or the context are logged, not thrown, so both close
        // attempts always run.
        Disposables.markReleased(this);

        try {
            if (mResult != null) {
                mResult.close();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing result set", e);
        }

        try {
            mMatCtx.close();
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing materialization context", e);
        }
    }

    /**
     * Runs queued mappings until one gives at least one row, leaving the cursor on that first row.
     * A mapping with no rows is skipped. Returns false once the queue is empty.
     */
    private boolean nextMapping() throws Exception {
        while (!mMappings.isEmpty()) {
            final TriplesMap triplesMap = mMappings.remove();

            // close the old result set before running the next mapping query
            if (mResult != null) {
                mResult.close();
            }

            // The list and the result set come from the context together, and the statement
            // iterator restarts for the new mapping.
            final Pair<List<ValueGenerator[]>, ResultSet> nextMappingResult = mMatCtx.processMapping(triplesMap);

            mStmts = nextMappingResult.first;
            mResult = nextMappingResult.second;
            mStmtIt = mStmts.iterator();

            if (nextResult()) {
                return true;
            }
        }

        return false;
    }
    @Override
    protected T computeNext() throws OperatorException {
        try {
            // The short-circuit calls nextMapping only after the current result set is exhausted.
            // For example, 2 rows and 3 generator arrays give up to 6 results from one mapping.
            while ((mResult != null && !mAtEnd) || nextMapping()) {
                while (true) {
                    if (mStmtIt.hasNext()) {
                        final ValueGenerator[] aGenerators = mStmtIt.next();

                        final T aResult = computeValue(mResult, aGenerators);
                        // A null result means this row and generator array produce nothing, so the
                        // loop tries the next array.
                        if (aResult != null) {
                            return aResult;
                        }
                    } else {
                        // All arrays were used on this row, so the iterator is reset before moving
                        // the cursor to the next row.
                        mStmtIt = mStmts.iterator();

                        // Breaking leaves mAtEnd true, so the outer condition falls through to
                        // nextMapping.
                        if (!nextResult())
                            break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any SQL or mapping error, including one from processMapping, is wrapped as an
            // OperatorException.
            throw new OperatorException(e);
        }

        return endOfData();
    }

    /**
     * Builds one result from the current row with one generator array, or returns null to skip it.
     */
    protected abstract T computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws Exception;

    /**
     * Runs a triples map's query and supplies the generators used on its rows. It is closed when
     * the iterator closes.
     */
    public static abstract class MaterializationContext implements AutoCloseable {

        protected final MappingDictionary mDict;

        protected final ValueGeneratorFactory mValueGeneratorFactory;

        protected final boolean mPercentEncode;

        protected final String mBaseUri;

        protected final VegaSqlDialect mDialect;

        protected MaterializationContext(MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory,
                                         boolean percentEncode, String baseUri, VegaSqlDialect theDialect) {
            mDict = theDict;
            mValueGeneratorFactory = theValueGeneratorFactory;
            mPercentEncode = percentEncode;
            mBaseUri = baseUri;
            mDialect = theDialect;
        }

        public abstract Pair<List<ValueGenerator[]>, ResultSet> processMapping(TriplesMap triplesMap) throws Exception;

        /**
         * Template term maps get their materialization generator; every other term map uses its
         * ordinary value generator. Both are given the same dialect, dictionary, factory, encoding
         * flag and base URI.
         */
        protected ValueGenerator createValueGenerator(TermMap termMap) {
                if (termMap instanceof TemplateTermMap) {
                    // template term maps get a value generator meant for materialization
                    return ((TemplateTermMap) termMap).createMaterializationValueGenerator(mDialect, mDict, mValueGeneratorFactory,
                            mPercentEncode, mBaseUri);
                }

                return termMap.createValueGenerator(mDialect, mDict, mValueGeneratorFactory, mPercentEncode, mBaseUri);
        }
    }

    /**
     * A statement and quad source over a set of triples maps, named by one graph IRI.
     */
    public static abstract class VirtualGraphStatementSource extends AbstractStatementSource implements QuadSource {

        private final Set<TriplesMap> mTriplesMaps;

        private final IRI mIri;

        private final MappingDictionary mDict;

        protected VirtualGraphStatementSource(Set<TriplesMap> triplesMaps, IRI iri, MappingDictionary dict) {
            mTriplesMaps = triplesMaps;
            mIri = iri;
            mDict = dict;
        }

        @Override
        public Resource getContext() {
            return mIri;
        }

        @SuppressWarnings("ProhibitedExceptionDeclared")
        protected abstract MaterializationContext newMaterializationContext() throws Exception;

        /**
         * Each call opens a new materialization context, so every iteration reruns the mapping
         * queries. A checked failure is rethrown as RuntimeException.
         */
        @Override
        public StatementIterator statements() {
            try {
                return new VirtualGraphStatementIterator(mTriplesMaps, newMaterializationContext(), mIri);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            try {
                // The graph IRI is added to the dictionary, and its id becomes the graph of every
                // quad.
                return new VirtualGraphQuadIterator(mTriplesMaps, newMaterializationContext(), mDict.add(mIri));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
