/*
 * Implements the area property function inside query plans. The builder checks for one subject and
 * two objects, a geometry and a unit, and creates an AreaPlanNode. translate then checks that the
 * connection offers geospatial access and wraps the input operator in an AreaOperator. That
 * operator resolves a constant geometry once when it is built, or reads the shape from each row.
 * It extends every row whose shape resolves with a literal holding the converted area. explain
 * renders the same three terms for plan output.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.spatial.DistanceUnit;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.db.GeospatialConnectableConnection;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.text.ParseException;
import java.util.List;

import org.locationtech.spatial4j.shape.Shape;

final class AreaPropertyFunction extends SpatialPropertyFunction {

    /**
     * The single IRI this property function answers to; the list is immutable, so one instance can
     * be returned to every caller.
     */
    private final static List<IRI> URI_LIST =
            ImmutableList.of(Geosparql.Functions.area);

    @Override
    public List<IRI> getURIs() {
        return URI_LIST;
    }

    /**
     * Each call returns a new builder, because a builder collects subjects, objects and the
     * argument plan as mutable state before it builds a node.
     */
    @Override
    public PropertyFunctionNodeBuilder newBuilder() {
        return new AreaPlanNodeBuilder();
    }

    @Override
    public Operator translate(ExecutionContext theConn,
                              PropertyFunctionPlanNode theNode,
                              Operator theOperator) throws TranslateException {

        // Nodes from other property functions are rejected here, because the cast below and
        // AreaOperator rely on the two-object layout that AreaPlanNodeBuilder checked.
        if (!(theNode instanceof AreaPlanNode)) {
            throw new TranslateException("This property function can only translate spatial nodes");
        }

        // This call is made only for its exception: the returned view is discarded, but a
        // connection without geospatial support fails at translation instead of during execution.
        theConn.getConnection()
               .as(GeospatialConnectableConnection.class)
               .orElseThrow(() -> new TranslateException("The database has geospatial functionality disabled, cannot perform spatial queries."));

        return new AreaOperator(theConn, (AreaPlanNode) theNode, theOperator);
    }

    @Override
    public String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
        // Object 0 is the geometry, object 1 the unit and subject 0 the output, for example
        // Area(?geom, unit) -> ?area; the unit is shown as the DistanceUnit that
        // SpatialQueries.toUnit maps it to.
        return String.format("Area(%s, %s) -> %s",
                             theTermRenderer.render(theNode.getObjects().get(0)),
                             SpatialQueries.toUnit(theNode.getObjects().get(1).getValue().value()),
                             theTermRenderer.render(theNode.getSubjects().get(0)));
    }

    /**
     * Plan node for one area call; it keeps the layout checked by the builder and adds only the
     * list of input variables.
     */
    private final static class AreaPlanNode extends AbstractPropertyFunctionPlanNode {

        private final ImmutableList<QueryTerm> mInputs;

        AreaPlanNode(PlanNode theArg,
                     List<QueryTerm> theSubjects,
                     List<QueryTerm> theObjects,
                     QueryTerm theContext,
                     QueryDataset.Scope theScope,
                     double theCost,
                     Cardinality theCardinality,
                     ImmutableSet<Integer> theSubjVars,
                     ImmutableSet<Integer> thePredVars,
                     ImmutableSet<Integer> theObjVars,
                     ImmutableSet<Integer> theContextVars,
                     ImmutableSet<Integer> theAssuredVars,
                     ImmutableSet<Integer> theAllVars) {
            super(theArg,
                  theSubjects,
                  theObjects,
                  theContext,
                  theScope,
                  theCost,
                  theCardinality,
                  theSubjVars,
                  thePredVars,
                  theObjVars,
                  theContextVars,
                  theAssuredVars,
                  theAllVars);

            // Only variable objects count as inputs: for objects (?geom, unit IRI) the inputs are
            // just [?geom], and for a constant geometry the list is empty.
            mInputs = FluentIterable.from(theObjects)
                                    .filter(aTerm -> aTerm.isVariable())
                                    .toList();
        }

        @Override
        public ImmutableList<QueryTerm> getInputs() {
            return mInputs;
        }

        @Override
        public IRI getURI() {
            return Geosparql.Functions.area;
        }

        /**
         * Rebuilds the node from all of its stored attributes; mInputs is derived again from the
         * objects in the constructor.
         */
        @Override
        public PropertyFunctionPlanNode copy() {
            return new AreaPlanNode(getArg(),
                                    getSubjects(),
                                    getObjects(),
                                    getContext(),
                                    getScope(),
                                    getCost(),
                                    getCardinality(),
                                    getSubjectVars(),
                                    getPredicateVars(),
                                    getObjectVars(),
                                    getContextVars(),
                                    getAssuredVars(),
                                    getAllVars());
        }

        @Override
        protected PropertyFunctionNodeBuilder createBuilder() {
            return new AreaPlanNodeBuilder();
        }

        /**
         * Lets the inherited equality check accept only AreaPlanNode instances, so a node of
         * another function with the same terms does not match.
         */
        @Override
        protected boolean canEquals(Object theObj) {
            return (theObj instanceof AreaPlanNode);
        }
    }

    /**
     * Collects terms through the inherited setters; validate and then createNode turn them into an
     * AreaPlanNode.
     */
    private final static class AreaPlanNodeBuilder extends AbstractPropertyFunctionNodeBuilder<AreaPlanNode> {

        public AreaPlanNodeBuilder() {
            // Sets the argument plan to PlanNodes.singleton() by default, so createNode always has
            // a plan to read assured and predicate variables from, even when no arg is set.
            arg(PlanNodes.singleton());
        }

        @Override
        protected void validate() {
            super.validate();
            // Exactly one subject, the output, and exactly two objects are required; for example,
            // three objects throw "2 arguments expected, 3 found."
            if (mSubjects.size() != 1) {
                throw new IllegalStateException("Only one subject allowed");
            }
            if (mObjects.size() != 2) {
                throw new IllegalStateException("2 arguments expected, " + mObjects.size() + " found.");
            }
            final QueryTerm aArg1 = mObjects.get(0);
            final QueryTerm aUnitArg = mObjects.get(1);

            // A literal geometry must pass the WKT type check, while a variable or resource goes
            // through. The unit's value must be accepted by SpatialQueries.isUnit, because both
            // the operator and explain convert it with toUnit.
            SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg1);
            if (!SpatialQueries.isUnit(aUnitArg.getValue().value())) {
                throw new IllegalStateException(aUnitArg.getValue() + " is not a known unit.");
            }

        }

        @Override
        protected AreaPlanNode createNode(ImmutableSet<Integer> theSubjVars,
                                          ImmutableSet<Integer> theObjVars,
                                          ImmutableSet<Integer> theContextVars,
                                          ImmutableSet<Integer> theAllVars) {
            // The assured variables are the non-constant subjects, which are the output variable
            // this node binds, plus every variable the argument plan already assures.
            final ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
            mSubjects.stream()
                     .filter(aVar -> ! aVar.isConstant())
                     .forEach(aVar -> aAssured.add(aVar.getName()));
            aAssured.addAll(mArg.getAssuredVars());

            // Predicate variables are taken from the argument plan and are not passed in by the
            // caller.
            return new AreaPlanNode(mArg,
                                    mSubjects,
                                    mObjects,
                                    mContext,
                                    mScope,
                                    mCost,
                                    mCardinality,
                                    theSubjVars,
                                    mArg.getPredicateVars(),
                                    theObjVars,
                                    theContextVars,
                                    aAssured.build(),
                                    theAllVars);
        }

        /**
         * True when any object is a variable, such as a geometry bound by an earlier pattern;
         * getInputs returns those same terms in object order.
         */
        @Override
        public boolean hasInputs() {
            return mObjects.stream()
                           .anyMatch(QueryTerm::isVariable);
        }

        @Override
        public List<QueryTerm> getInputs() {
            return FluentIterable.from(mObjects)
                                 .filter(aTerm -> aTerm.isVariable())
                                 .toList();
        }
    }

    /**
     * Runs the area computation over the rows produced by its argument operator.
     */
    private final static class AreaOperator extends SpatialOperator {

        /**
         * Shape of a constant geometry, read once. It is null when the geometry is a variable or
         * when no stored feature is found, and then each row resolves the shape itself.
         */
        private final Shape mShape;

        private final DistanceUnit mUnit;

        AreaOperator(ExecutionContext theConn, AreaPlanNode theNode, Operator theOperator) throws TranslateException {
            super(theConn, theOperator, theNode);

            try {
                final QueryTerm aArg1 = theNode.getObjects().get(0);

                // A constant resource is looked up as a stored feature by its index, and any other
                // constant is parsed as WKT through the spatial context.
                if (aArg1.isConstant()) {
                    if (aArg1.getValue().value() instanceof Resource) {
                        mShape = mGeoConn.get(aArg1.getIndex())
                                                   .map(Feature::getShape)
                                                   .orElse(null);
                    }
                    else {
                        mShape = mConnection.getSpatialContext().readShapeFromWkt(Value.lex(aArg1.getValue().value()));
                    }
                }
                else {
                    mShape = null;
                }

                mUnit = SpatialQueries.toUnit(theNode.getObjects().get(1).getValue().value());
            }
            catch (ParseException | GeoException e) {
                throw new TranslateException(e);
            }

        }

        /**
         * Builds a new operator over another input from the same node; the constructor resolves
         * the constant shape and the unit again.
         */
        public AbstractUnaryOperator copyForArgument(Operator theArg) {
            return new AreaOperator(mExecutionContext, (AreaPlanNode) mNode, theArg);
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            // Pulls input rows until one of them gives a shape. Rows whose geometry cannot be
            // resolved are dropped, and the stream ends when the input is exhausted.
            while (mArg.hasNext()) {
                final Solution aSoln = mArg.next();

                // The shared mShapeSolution is set to the current row before any lookup, so that
                // getShape reads this row's bindings.
                mShapeSolution.set(aSoln, getMappings());

                Shape aShape = (mShape != null)
                               ? mShape
                               : mShapeSolution.getShape(mNode.getObjects().get(0));

                if (aShape != null) {
                    // The area from the spatial context goes through mUnit.convert twice with
                    // DistanceUnit.Degree. It is then added as a literal binding for the output,
                    // extending the input row.
                    return extend(aSoln, getMappings().add(Values.literal(mUnit.convert(mUnit.convert(aShape.getArea(mConnection.getSpatialContext()), DistanceUnit.Degree), DistanceUnit.Degree))));
                }
            }

            return endOfData();
        }
    }
}
