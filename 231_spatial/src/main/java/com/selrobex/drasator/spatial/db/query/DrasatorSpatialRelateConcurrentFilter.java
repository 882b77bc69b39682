package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.stream.ForEachIntTask;
import com.selrobex.common.util.concurrent.SharedForkJoinExecutor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.io.CRSAwareGeospatialSource;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.text.ParseException;
import java.util.List;
import java.util.Spliterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Shape;

class DrasatorSpatialRelateConcurrentFilter {

    /**
     * The cached IRI's that we are testing as related, e.g. the one that matches geosparql relate
     */
    private final long[] mRelatedIndices;

    /**
     * Index to the relate variable that we are storing
     */
    private final int mVar;

    /**
     * The cached spatial context
     */
    private final SpatialContext mSpatialContext;

    /**
     * The cached mapping dictionary
     */
    private final MappingDictionary mDictionary;

    /**
     * The cached first shape, can be null
     */
    private final Shape mFirstPoint;

    /**
     * The cached 2nd shape, can be null
     */
    private final Shape mSecondPoint;

    /**
     * The cached property function node
     */
    private final PropertyFunctionPlanNode mNode;

    /**
     * The cached connection to the geo index
     */
    private final GeospatialIndexConnection mGeoConn;

    /**
     * The cached cancellation flag
     */
    private final BooleanSupplier mCancellationFlag;

    DrasatorSpatialRelateConcurrentFilter(Shape theFirstPoint,
                                         Shape theSecondPoint,
                                         int theVar,
                                         GeospatialIndexConnection theGeoConn,
                                         MappingDictionary theMappings,
                                         PropertyFunctionPlanNode theNode,
                                         BooleanSupplier theCancellationFlag,
                                         SpatialContext theSpatialContext) {
        mVar = theVar;
        mNode = theNode;
        mGeoConn = theGeoConn;

        mFirstPoint = theFirstPoint;
        mSecondPoint = theSecondPoint;

        mCancellationFlag = theCancellationFlag;

        // Indexed by RELATE_ENUM ordinal, which maps each relation to its dictionary id.
        mRelatedIndices = new long[RELATE_ENUM.values().length];

        mDictionary = theMappings;

        mSpatialContext = theSpatialContext;

        for (RELATE_ENUM aENUM : RELATE_ENUM.values()) {
            // Adding rather than looking up makes sure every relation IRI has an id, even if the
            // data never uses it.
            mRelatedIndices[aENUM.ordinal()] = theMappings.add(aENUM.getIRI());
        }
    }

    /**
     * Filter a chunk of solutions concurrently, storing for each one the index of the matching relation, or 0
     *
     * @param theChunk
     * @param theResults
     */
    void filterSolutions(List<Solution> theChunk, AtomicLongArray theResults) throws ExecutionException, InterruptedException {
        Spliterator.OfInt aSpliterator = IntStream.range(0, theChunk.size()).spliterator();

        // The range is split across the shared fork-join pool and get() blocks until all indices
        // are done or the cancellation flag stops the task.
        SharedForkJoinExecutor.get()
            .submit(new ForEachIntTask(aSpliterator, mCancellationFlag, theIndex -> filter(theIndex, theChunk, theResults)))
            .get();
    }

    private void filter(int theIndex, List<Solution> theChunk, AtomicLongArray theResults) {
        Solution aSolution = theChunk.get(theIndex);

        if (aSolution == null) {
            // A null entry in the chunk is recorded as a rejection.
            theResults.set(theIndex, 0L);
            return;
        }

        ValueSolution aValueSoln = new ValueSolution(aSolution, mDictionary);

        // Constant shapes are resolved once and reused; otherwise each row evaluates the two
        // object terms.
        Shape aPoint = mFirstPoint != null ? mFirstPoint : getPoint(aValueSoln, mNode.getObjects().get(0));
        Shape aOther = mSecondPoint != null ? mSecondPoint : getPoint(aValueSoln, mNode.getObjects().get(1));

        if (aPoint == null || aOther == null) {
            theResults.set(theIndex, 0L);
            return;
        }

        RELATE_ENUM aRelation = null;
        // Checked first because Spatial4j relate has no equality result and would report equal
        // shapes as another relation.
        if (aPoint.equals(aOther)) {
            aRelation = RELATE_ENUM.equals;
        }
        else {
            switch (aPoint.relate(aOther)) {
                case CONTAINS:
                    aRelation = RELATE_ENUM.contains;
                    break;
                case DISJOINT:
                    aRelation = RELATE_ENUM.disjoint;
                    break;
                case INTERSECTS:
                    aRelation = RELATE_ENUM.intersects;
                    break;
                case WITHIN:
                    aRelation = RELATE_ENUM.within;
                    break;
                default:
                    break;
            }
        }

        final long aValue = mRelatedIndices[aRelation.ordinal()];
        // A constant subject supplies its own index; otherwise the relate variable is read from
        // the row, where 0 means unbound.
        final long aCurr = mNode.getSubjects().get(0).isConstant() ? mNode.getSubjects().get(0).getIndex() : aSolution.get(mVar);

        // A relation already bound to a different value rejects the row; an unbound one takes the
        // computed relation's id.
        if (aCurr != 0L && aCurr != aValue) {
            theResults.set(theIndex, 0L);
        }
        else {
            theResults.set(theIndex, aValue);
        }
    }

    /**
     * Retrieve the appropriate shape from a term, throwing an exception if the term cannot be evaluated or parsed
     *
     * @param theSoln
     * @param theTerm
     *
     * @return the {@link Shape}, or null if no feature is found for the term
     *
     * @throws com.selrobex.drasator.plan.eval.operator.OperatorException
     */
    private Shape getPoint(ValueSolution theSoln, QueryTerm theTerm) throws OperatorException {
        try {
            ValueOrError aValueOrError = theTerm.evaluate(theSoln);

            if (aValueOrError.isError()) {
                throw new OperatorException("Unable to evaluate term in spatial operator");
            }
            final Value aValue = aValueOrError.value();
            // Literals are shapes, either pre-parsed or read as WKT; anything else is treated as a
            // geometry resource id.
            if (aValue instanceof Literal) {
                if (aValue instanceof ShapeLiteral) {
                    return ((ShapeLiteral) aValue).shape();
                }
                else {
                    return mSpatialContext.readShapeFromWkt(CRSAwareGeospatialSource.scrubCRS(Value.lex(aValue)));
                }
            }
            else {
                // A term that computes its id per row supplies it through ProvidesLong; an IRI value
                // is looked up in the dictionary; otherwise its fixed index is used.
                final long aId =
                        theTerm instanceof ProvidesLong ? ((ProvidesLong) theTerm).longValue(theSoln)
                                : aValue instanceof IRI ? mDictionary.getID(aValue)
                                : theTerm.getIndex();

                // A resource with no entry in the geo index gives null, which filter records as a
                // rejection.
                return mGeoConn.get(aId).map(Feature::getShape).orElse(null);
            }
        }
        catch (GeoException | ParseException e) {
            throw new OperatorException(e);
        }
    }

    /**
     * Ordinals index mRelatedIndices, so adding a constant grows that array automatically.
     */
    private enum RELATE_ENUM {
        contains(Geosparql.contains),
        disjoint(Geosparql.disjoint),
        intersects(Geosparql.intersects),
        within(Geosparql.within),
        equals(Geosparql.equals);

        private IRI mIRI;

        public IRI getIRI() {
            return mIRI;
        }

        RELATE_ENUM(IRI theIRI) {
            mIRI = theIRI;
        }
    }
}
