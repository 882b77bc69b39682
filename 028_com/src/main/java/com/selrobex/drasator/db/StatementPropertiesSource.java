package com.selrobex.drasator.db;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * A streaming {@link StatementSource} for scanning all the properties for each
 * statement in a graph.
 * <p>
 * This is a separate source from {@link EmbeddedStatementSource} such that we
 * can do some more optimization and less conversions back from {@link Statement}
 * to {@link Quad}.  The properties of a statement are the quads in the index
 * whose subject is the id of that statement; they are found by skipping the
 * SPOC index to that id.
 * </p>
 *
 */
class StatementPropertiesSource extends AbstractStatementSource {

    private final StatementSource mSource;
    private final IndexConnection mIdxConnection;

    /**
     * Create a new {@link StatementPropertiesSource}.
     *
     * @param theSource the statement source for scanning all the properties on the statements
     */
    StatementPropertiesSource(final StatementSource theSource, final IndexConnection theIdxConnection) {
        mSource = theSource;
        mIdxConnection = theIdxConnection;
    }

    @Override
    public StatementIterator statements() {
        // Fails with IllegalArgumentException outside a transaction, before any reader is taken.
        Preconditions.checkArgument(mIdxConnection.isInTransaction(), "Accessing edge properties should be done within a database transaction");

        final IndexReader reader = mIdxConnection.getReader();
        final MappingDictionary mappings = reader.getMappings();

        // Quads read from the index are turned back into statements with this mapper.
        final Function<Quad, Statement> quadMapper = Mappings.toStatements(mappings, false);

        return new StatementIterator() {
            private final StatementIterator mStatements = mSource.statements();
            // One SPOC scan across all graphs is shared by every input statement. It is moved
            // forward with skipTo and reset only when an earlier subject is needed.
            private final SkippingIterator<Quad> mAllQuads = IndexOrders.selectIterator(reader, IndexOrder.SPOC, BackendCache.Disabled, new DummyCancellationPoint())
                                                                        .contexts(ID.ALL_GRAPHS)
                                                                        .iterator();
            private Statement mStatement = null;
            private Statement mNextProperty = null;
            private Iterator<Quad> mQuadProperties = Collections.emptyIterator();
            // Highest subject id the scan has reached. It starts at the value getID returns for an
            // unknown statement, so no id looked up below can be at or under it.
            private long mLast = -3L;

            @Override
            public Namespaces namespaces() {
                return ImmutableNamespaces.empty();
            }

            @Override
            public void close() throws RuntimeException {
                // Closes the input statements, the shared scan and the reader together.
                AutoCloser.close(mStatements, mAllQuads, reader);
            }

            @Override
            public boolean hasNext() {
                if (mNextProperty != null) {
                    return true;
                }

                while (true) {
                    if (mQuadProperties.hasNext()) {
                        mNextProperty = quadMapper.apply(mQuadProperties.next());
                        // Every quad read for mStatement must have that statement as its subject.
                        assert mStatement.equals(mNextProperty.subject()) : "incorrect property triples for a statement!";
                        return true;
                    }

                    if (!mStatements.hasNext()) {
                        return false;
                    }

                    // Only properties are emitted. Input statements without an id or without
                    // properties produce nothing, and the loop moves to the next statement.
                    mStatement = mStatements.next();

                    long id = mappings.getID(mStatement);
                    // if we don't have it, nothing to do!
                    if (id != -3L) {
                        mQuadProperties = getProperties(id);
                    }
                }
            }

            /**
             * Returns all quads which have the given id as a subject.
             *
             * @param theSubjectId the id to return all quads for a subject
             * @return the iterator over the quads
             */
            private Iterator<Quad> getProperties(final long theSubjectId) {
                //
                // Scanning iterators can only be monotonically increasing, so if we've gone back we need to ensure we can
                if (theSubjectId <= mLast) {
                    // skipTo only moves forward. The scan is rewound for a smaller id, and also
                    // for the same id, whose quads were already consumed. For example, after
                    // reaching subject 10, a request for 7 or 10 resets.
                    mAllQuads.reset();
                }

                // Zero in the other positions puts the target at or before the subject's first
                // quad, so skipTo lands on the first quad with subject >= the id.
                Quad skip = mAllQuads.skipTo(Quads.create(theSubjectId, 0L, 0L));

                if (skip == null) {
                    // An exhausted scan forces a reset for any later id.
                    mLast = Long.MAX_VALUE;
                    return Collections.emptyIterator();
                }
                else {
                    mLast = skip.getX();

                    // Landing on a larger subject means this statement has no properties.
                    if (skip.getX() != theSubjectId) {
                        return Collections.emptyIterator();
                    }
                    else {
                        // Continue until the subject changes
                        return Iterators.concat(Iterators.singletonIterator(skip), until(theSubjectId));
                    }
                }
            }

            @Override
            public Statement next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                Statement aOut = mNextProperty;

                mNextProperty = null;

                return aOut;
            }


            private Iterator<Quad> until(final long theMaxId) {
                return new AbstractIterator<Quad>() {
                    @Override
                    protected Quad computeNext() {
                        if (!mAllQuads.hasNext()) {
                            return endOfData();
                        }
                        else {
                            final Quad next = mAllQuads.next();

                            if (next.getX() == theMaxId) {
                                return next;
                            }
                            else {
                                // The quad that ends the run is consumed here. Recording its
                                // subject makes a later request for that subject reset the scan
                                // instead of missing that quad.
                                mLast = next.getX();
                                return endOfData();
                            }
                        }
                    }
                };
            }
        };
    }

    @Override
    public long estimatedCount() {
        // Counts input statements, not the properties emitted for them.
        return mSource.estimatedCount();
    }
}
