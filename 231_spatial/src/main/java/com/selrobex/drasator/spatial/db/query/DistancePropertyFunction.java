/*
 * Implements the distance property function inside query plans. The builder checks for one output
 * subject and three objects: two geometries and a unit. translate then checks for geospatial
 * support and wraps the input operator in a DistanceOperator. That operator turns each geometry
 * into a point, either once for a constant or per row for a variable. It measures the distance
 * between the two points, converts it, and may round it to the precision set on the connection.
 * The result is bound as a LiteDoubleLiteral, which stores the double so readers do not have to
 * parse a label.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.Option;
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
import com.selrobex.drasator.spatial.GeospatialOptions;
import com.selrobex.drasator.spatial.db.GeospatialConnectableConnection;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.impl.LazyLabelLiteral;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.List;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;

import org.locationtech.spatial4j.shape.Point;

final class DistancePropertyFunction extends SpatialPropertyFunction {

    /**
     * The single immutable IRI this property function is registered for, shared by every call to
     * getURIs.
     */
    private final static List<IRI> URI_LIST =
            ImmutableList.of(Geosparql.Functions.distance);
    
    @Override
    public List<IRI> getURIs() {
            return URI_LIST;
    }

    /**
     * Returns a new builder on each call, because builders keep the terms they collect as mutable
     * state.
     */
    @Override
    public PropertyFunctionNodeBuilder newBuilder() {
            return new DistancePlanNodeBuilder();
    }

    @Override
    public Operator translate(ExecutionContext theConn,
                              PropertyFunctionPlanNode theNode,
                              Operator theOperator) throws TranslateException {

            // Only nodes built by DistancePlanNodeBuilder carry the three-object layout that the
            // cast and DistanceOperator depend on.
            if (!(theNode instanceof DistancePlanNode)) {
                    throw new TranslateException("This property function can only translate spatial nodes");
            }

            // The returned view is discarded; the call is only there so that a connection without
            // geospatial support fails at translation.
            theConn.getConnection()
                   .as(GeospatialConnectableConnection.class)
                   .orElseThrow(() -> new TranslateException("The database has geospatial functionality disabled, cannot perform spatial queries."));

            return new DistanceOperator(theConn, (DistancePlanNode) theNode, theOperator);
    }

    @Override
    public String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
            // Renders, for example, Distance(from=?a, to=?b, unit) -> ?d: objects 0 and 1 are the
            // endpoints, object 2 is the unit converted through SpatialQueries.toUnit, and subject
            // 0 is the output.
            return String.format("Distance(from=%s, to=%s, %s) -> %s",
                                 theTermRenderer.render(theNode.getObjects().get(0)),
                                 theTermRenderer.render(theNode.getObjects().get(1)),
                                 SpatialQueries.toUnit(theNode.getObjects().get(2).getValue().value()),
                                 theTermRenderer.render(theNode.getSubjects().get(0)));
    }

    /**
     * Plan node for one distance call; besides the inherited attributes it holds only the list of
     * variable inputs.
     */
    private final static class DistancePlanNode extends AbstractPropertyFunctionPlanNode {

            private final ImmutableList<QueryTerm> mInputs;

            DistancePlanNode(PlanNode theArg,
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

                    // The inputs are the variable objects in order; for (?a, constant WKT, unit)
                    // this gives [?b]… more precisely, it gives just [?a].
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
                    return Geosparql.Functions.distance;
            }

            /**
             * Rebuilds the node from all of its stored attributes, and the constructor derives
             * mInputs again from the objects.
             */
            @Override
            public PropertyFunctionPlanNode copy() {
                    return new DistancePlanNode(getArg(),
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
                    return new DistancePlanNodeBuilder();
            }

            /**
             * Used by the inherited equality check, so that only another DistancePlanNode can
             * match.
             */
            @Override
            protected boolean canEquals(Object theObj) {
                    return (theObj instanceof DistancePlanNode);
            }
    }

    /**
     * Collects subjects, objects and the argument plan; validate checks them before createNode
     * builds the DistancePlanNode.
     */
    private final static class DistancePlanNodeBuilder extends AbstractPropertyFunctionNodeBuilder<DistancePlanNode> {

            public DistancePlanNodeBuilder() {
                    // The argument plan defaults to PlanNodes.singleton(), so createNode can read
                    // assured and predicate variables even if no arg was set.
                    arg(PlanNodes.singleton());
            }

            @Override
            protected void validate() {
                    super.validate();
                    // One subject and exactly three objects are required; for example, two objects
                    // throw "3 arguments expected, 2 found."
                    if (mSubjects.size() != 1) {
                            throw new IllegalStateException("Only one subject allowed");
                    }
                    if (mObjects.size() != 3) {
                            throw new IllegalStateException("3 arguments expected, " + mObjects.size() + " found.");
                    }
                    final QueryTerm aArg1 = mObjects.get(0);
                    final QueryTerm aArg2 = mObjects.get(1);
                    final QueryTerm aUnitArg = mObjects.get(2);

                    // Each endpoint must be a variable, a resource or a literal that passes the
                    // WKT type check, and the third object must be a unit that
                    // SpatialQueries.isUnit accepts, because the operator and explain convert it
                    // with toUnit.
                    SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg1);
                    SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg2);
                    if (!SpatialQueries.isUnit(aUnitArg.getValue().value())) {
                            throw new IllegalStateException(aUnitArg.getValue() + " is not a known unit.");
                    }

            }

            @Override
            protected DistancePlanNode createNode(ImmutableSet<Integer> theSubjVars,
                                                  ImmutableSet<Integer> theObjVars,
                                                  ImmutableSet<Integer> theContextVars,
                                                  ImmutableSet<Integer> theAllVars) {
                    // Non-constant subjects, meaning the output variable, are assured, together
                    // with every variable the argument plan already assures.
                    final ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
                    for(QueryTerm aVar: mSubjects){
                            if(!aVar.isConstant()){
                                aAssured.add(aVar.getName());
                            }
                    }

                    aAssured.addAll(mArg.getAssuredVars());

                    // Predicate variables come from the argument plan rather than from the caller.
                    return new DistancePlanNode(mArg,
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
             * True when at least one object is a variable, and getInputs lists exactly those
             * objects.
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
     * Runs the distance computation over the rows of its argument operator.
     */
    private final static class DistanceOperator extends SpatialOperator {

            /**
             * Point of a constant first geometry. It is null when that geometry is a variable or
             * has no stored feature, and then each row looks up the point.
             */
            private final Point mFirstPoint;

            /**
             * Point of a constant second geometry, resolved the same way as mFirstPoint.
             */
            private final Point mSecondPoint;

            private final DistanceUnit mUnit;

            /**
             * Precision is read from the connection properties when the field is initialised,
             * after the superclass constructor has run. The value -1 turns rounding off.
             */
            private final int mPrecision = (Integer) mExecutionContext.getConnection().getConnectionProperties().get(Option.create(GeospatialOptions.SPATIAL_DISTANCE_PRECISION.getName()));

            DistanceOperator(ExecutionContext theConn, DistancePlanNode theNode, Operator theOperator) throws TranslateException {
                    super(theConn, theOperator, theNode);

                    try {
                            final QueryTerm aArg1 = theNode.getObjects().get(0);

                            // A constant resource is looked up as a stored feature and reduced to
                            // a point with Feature.point(). A constant WKT literal is parsed, and
                            // getCenter() reduces non-point shapes, for example a polygon, to
                            // their center.
                            if (aArg1.isConstant()) {
                                    if (aArg1.getValue().value() instanceof Resource) {
                                            mFirstPoint = mGeoConn.get(aArg1.getIndex())
                                                                  .map(Feature.point())
                                                                  .orElse(null);
                                    }
                                    else {
                                            mFirstPoint = mConnection.getSpatialContext().readShapeFromWkt(Value.lex(aArg1.getValue().value())).getCenter();
                                    }
                            }
                            else {
                                    mFirstPoint = null;
                            }

                            final QueryTerm aArg2 = theNode.getObjects().get(1);

                            // The second endpoint is resolved with the same rules as the first,
                            // independently of it, so one endpoint can be constant while the other
                            // comes from each row.
                            if (aArg2.isConstant()) {
                                    if (aArg2.getValue().value() instanceof Resource) {
                                            mSecondPoint = mGeoConn.get(aArg2.getIndex())
                                                                   .map(Feature.point())
                                                                   .orElse(null);
                                    }
                                    else {
                                            mSecondPoint = mConnection.getSpatialContext().readShapeFromWkt(Value.lex(aArg2.getValue().value())).getCenter();
                                    }
                            }
                            else {
                                    mSecondPoint = null;
                            }

                            // The unit term was checked by validate, so toUnit receives a value
                            // that isUnit accepted.
                            mUnit = SpatialQueries.toUnit(theNode.getObjects().get(2).getValue().value());
                    }
                    catch (ParseException | GeoException e) {
                            throw new TranslateException(e);
                    }

            }

            /**
             * Builds a new operator over another input from the same node; the constructor
             * resolves the constant points, the unit and the precision again.
             */
            public AbstractUnaryOperator copyForArgument(Operator theArg) {
                    return new DistanceOperator(mExecutionContext, (DistancePlanNode) mNode, theArg);
            }

            @Override
            protected Solution computeNext() throws OperatorException {
                    // Reads input rows until both endpoints resolve for one of them; rows missing
                    // either point are dropped, and exhaustion ends the stream.
                    while (mArg.hasNext()) {
                            try {
                                    final Solution aSoln = mArg.next();

                                    // The shared mShapeSolution is pointed at the current row so
                                    // that the getPoint calls below read this row's bindings.
                                    mShapeSolution.set(aSoln, getMappings());

                                    Point aPoint = (mFirstPoint != null) ? mFirstPoint : mShapeSolution.getPoint(mNode.getObjects().get(0));

                                    Point aOther = (mSecondPoint != null) ? mSecondPoint : mShapeSolution.getPoint(mNode.getObjects().get(1));

                                    if (aPoint != null && aOther != null) {

                                            // The distance between the two points from mGeoConn is
                                            // passed through mUnit.convert with
                                            // DistanceUnit.Degree.
                                            double aDistanceInDegrees = mUnit.convert(mGeoConn.distance(aPoint, aOther), DistanceUnit.Degree);

                                            // BigDecimal.valueOf works from the shortest decimal
                                            // string of the double, and HALF_EVEN rounds ties to
                                            // an even digit: with precision 2, 1.23456 becomes
                                            // 1.23 and 0.125 becomes 0.12.
                                            if (mPrecision != -1) {
                                                    aDistanceInDegrees = BigDecimal.valueOf(aDistanceInDegrees)
                                                                                   .setScale(mPrecision, RoundingMode.HALF_EVEN)
                                                                                   .doubleValue();
                                            }
                                            // The row is extended with a LiteDoubleLiteral, so
                                            // later readers can take the double directly without
                                            // parsing its label.
                                            return extend(aSoln, getMappings().add(new LiteDoubleLiteral(aDistanceInDegrees)));
                                    }
                            }
                            catch (GeoException e) {
                                    throw new OperatorException(e);
                            }
                    }

                    return endOfData();
            }
    }
    
    /**
     * A specialized lazy Literal to contain doubles across functions/queries.
     * This data type will provide the double value of a literal without 
     * requiring the double to be parsed every time the value is accessed by providing its backing data and value.
     * This will also provide access to the underlying double value directly via {@link DoubleSupplier#getAsDouble}.
     */
    public static final class LiteDoubleLiteral extends LazyLabelLiteral implements DoubleSupplier{

        /**
         * The exact value given to the constructor; both doubleValue and getAsDouble return it
         * unchanged.
         */
        private final double mDouble;
        
        /**
         * Provide the double value to store, lazily generated as a String when requested.
         * @param theDouble the double value of this literal
         */
        public LiteDoubleLiteral(final double theDouble){
            // The label is produced by String.valueOf only when asked for, for example 1.5 gives
            // "1.5" and 1e10 gives "1.0E10".
            super(()-> String.valueOf(theDouble));
            mDouble = theDouble;
        }
     
        /**
         * Return the pre-parsed double value of this literal.
         */
        public double doubleValue(){
            return mDouble;
        }
        
        /**
         * The datatype is always Datatype.DOUBLE, whatever the stored value is.
         */
        @Override
        @Nonnull
        public Datatype datatype() {
            return Datatype.DOUBLE;
        }

        @Override
        public double getAsDouble() {
            return mDouble;
        }
    }
}
