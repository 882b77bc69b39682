/*
 * Runs a spatial check or search once for each solution coming from the child operator. Each row
 * gets an input shape and, when available, the subject shape. If both are present, the row passes
 * only when eval(S, Shape) returns true. If the subject variable is unbound (0), the row is
 * extended with the id of each feature returned by eval(S). mSolutions holds these pending
 * extensions across computeNext calls, and close() releases them.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.google.common.collect.ImmutableList;

import org.locationtech.spatial4j.shape.Shape;

abstract class SpatialOperatorWithInputShape<S extends Shape> extends SpatialOperator {

    private final S mInputShape;

    private CloseableIterator<Solution> mSolutions = CloseableIterator.empty();

    SpatialOperatorWithInputShape(ExecutionContext theExecContext, PropertyFunctionPlanNode theNode,
                                  Operator theChild) throws TranslateException {
        super(theExecContext, theChild, theNode);
        // A non-null shape found here is reused for every row; a null result makes computeNext
        // compute the shape again for each row.
        mInputShape = getInputShape(mShapeSolution, mNode.getObjects());
    }

    protected abstract S getInputShape(ShapeSolution theShapeSolution,
                                       ImmutableList<QueryTerm> theObjects);

    protected abstract boolean eval(S theInputShape, Shape theOutputShape) throws GeoException;

    protected abstract CloseableIterator<Feature> eval(S theInputShape) throws GeoException;

    @Override
    protected Solution computeNext() throws OperatorException {

        // Once the superclass has marked the subject invalid, no rows are produced.
        if (mSubjInvalid) {
            return endOfData();
        }

        // Pending feature extensions of the previous row are returned before the next input row is
        // read.
        if (mSolutions.hasNext()) {
            return mSolutions.next();
        }

        mSolutions.close();
        try {
            while (mArg.hasNext()) {
                Solution aSoln = mArg.next();

                // The row must be set before getInputShape and getShape(mVar) run, because both
                // read the current row through mShapeSolution.
                mShapeSolution.set(aSoln, getMappings());

                S aInputShape = mInputShape != null ? mInputShape : getInputShape(mShapeSolution, mNode.getObjects());
                // Rows with no input shape are dropped.
                if (aInputShape == null) {
                    continue;
                }

                // A constant subject shape takes precedence over the shape bound to mVar in the
                // row.
                Shape aOutputShape = mSubjShape.isPresent() ? mSubjShape.get() : mShapeSolution.getShape(mVar);
                if (aOutputShape != null) {
                    if (eval(aInputShape, aOutputShape)) {
                        return aSoln;
                    }
                }
                else if (aSoln.get(mVar) == 0L) {
                    // Reached only when the subject variable is unbound; a bound subject without a
                    // shape drops the row.
                    CloseableIterator<Feature> aFeatures = eval(aInputShape);
                    mSolutions = CloseableIterator.transform(aFeatures, theFeature -> extend(aSoln, theFeature.getId()));
                    if (mSolutions.hasNext()) {
                        return mSolutions.next();
                    }

                    // An empty search is closed at once, and the loop moves on to the next input
                    // row.
                    mSolutions.close();
                }
            }

            return endOfData();
        }
        catch (GeoException e) {
            throw new OperatorException(e);
        }
    }

    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        }
        finally {
            // Runs in a finally block so the pending iterator is closed even when super.close()
            // throws.
            mSolutions.close();
        }
    }
}
