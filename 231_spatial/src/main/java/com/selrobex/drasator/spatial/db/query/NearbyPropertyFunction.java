/*
 * Implements the geo:nearby property function, which matches a subject against features within a
 * radius of a location. The builder checks the arguments, which are a center or a
 * latitude/longitude pair followed by a constant radius and a unit, and then makes a
 * NearbyPlanNode. At plan time, estimate asks the spatial index how many features lie inside the
 * circle when the location is already bound. translate turns the node into a NearbyOperator once
 * the connection offers geospatial access. The operator turns the radius into degrees once, then
 * either lists indexed features near the point or tests each bound shape against a circle.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.db.GeospatialConnectableConnection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * Property function for geo:nearby, matching the subject against features within a radius of a location.
 */
final class NearbyPropertyFunction extends SpatialPropertyFunction {


	/**
	 * The single IRI this function answers to; getURIs returns the same immutable list every time.
	 */
	private static final List<IRI> URI_LIST = ImmutableList.of(Geosparql.Functions.nearby);

    @Override
    public List<IRI> getURIs() {
        return URI_LIST;
    }

    @Override
    public NearbyPlanNodeBuilder newBuilder() {
        return new NearbyPlanNodeBuilder();
    }

    @Override
    public Operator translate(final ExecutionContext theConn,
                              final PropertyFunctionPlanNode theNode,
                              final Operator theOperator) throws TranslateException {
        // translate casts to NearbyPlanNode below, so any other node type is refused here first.
        if (!(theNode instanceof NearbyPlanNode)) {
            throw new TranslateException("This property function can only translate spatial nodes");
        }
        // The Optional is thrown away; this call only makes translation fail early when the
        // connection cannot be viewed as geospatial.
        theConn.getConnection()
               .as(GeospatialConnectableConnection.class)
               .orElseThrow(() -> new TranslateException("The database has geospatial functionality disabled, cannot perform spatial queries."));
        return new NearbyOperator(theConn, (NearbyPlanNode) theNode, theOperator);
    }

    @Override
    public String explain(final PropertyFunctionPlanNode theNode,
                          final QueryTermRenderer theTermRenderer) {

        // Every object but the last is rendered as a term (center or lat/lon, then radius); the
        // last one, the unit, is shown through toUnit, so for [?c, 5, unit] the output is
        // "Nearby(?c, 5, <unit>) -> ?s" with the cardinality appended.
        return String.format("Nearby(%s, %s) -> %s%s",
                             theNode.getObjects()
                                    .stream()
                                    .limit(theNode.getObjects().size() - 1)
                                    .map(theTermRenderer::render)
                                    .collect(Collectors.joining(", ")),
                             SpatialQueries.toUnit(theNode.getObjects().get(theNode.getObjects().size() - 1).getValue().value()),
                             theTermRenderer.render(theNode.getSubjects().get(0)),
                             ExplainRenderer.toCardinalityString(theNode));
    }

    @SuppressWarnings("IfStatementWithTooManyBranches")
    @Override
    public void estimate(final PropertyFunctionPlanNode theNode, final Costs.CostingContext theContext) throws PlanException {
        //If we have a connection, try to get the approximate size of the nearby query
        GeospatialConnectableConnection connectable;
        // With no connection, or one without geospatial access, the generic estimate from the
        // superclass is used instead.
        if (theContext.getConnection() != null) {
            final Optional<GeospatialConnectableConnection> connectableHolder = theContext.getConnection()
                                                                                          .as(GeospatialConnectableConnection.class);
            if (connectableHolder.isPresent()) {
                connectable = connectableHolder.get();
            } else {
                super.estimate(theNode, theContext);
                return;
            }
        } else {
            super.estimate(theNode, theContext);
            return;
        }
        
        //Find the lat/lon, if it is there
        final Point location = getLocation(theNode.getObjects(), connectable.getIndexConnection(), connectable.getSpatialContext());
        if (location != null) {
            //Only try this if we have a bound location
            final double radius = getRadius(theNode.getObjects());
            try {
                // The radius is already in degrees here, the same value the operator later passes
                // to nearby, so the estimate counts the same circle.
                final long cardinality = connectable.getIndexConnection().nearbySize(location, radius);
                // The index count becomes the node's cardinality through the estimate overload.
                estimate(theNode, cardinality);
            } catch (GeoException e) {
                throw new OperatorException(e);
            }
        } else {
            super.estimate(theNode, theContext);
        }
    }
    
    /**
     * Plan node for geo:nearby; mInputs holds the first object only when it is a variable, which
     * is the center in the three-argument form and the latitude in the four-argument form.
     */
    private static final class NearbyPlanNode extends AbstractPropertyFunctionPlanNode {

        private final ImmutableList<QueryTerm> mInputs;

        NearbyPlanNode(final PlanNode theArg,
                       final List<QueryTerm> theSubjects,
                       final List<QueryTerm> theObjects,
                       final QueryTerm theContext,
                       final QueryDataset.Scope theScope,
                       final double theCost,
                       final Cardinality theCardinality,
                       final ImmutableSet<Integer> theSubjVars,
                       final ImmutableSet<Integer> thePredVars,
                       final ImmutableSet<Integer> theObjVars,
                       final ImmutableSet<Integer> theContextVars,
                       final ImmutableSet<Integer> theAssuredVars,
                       final ImmutableSet<Integer> theAllVars) {
            super(theArg, theSubjects, theObjects, theContext, theScope, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
            if (theObjects.get(0).isVariable()) {
                mInputs = ImmutableList.of(theObjects.get(0));
            } else {
                mInputs = ImmutableList.of();
            }
        }

        @Override
        public IRI getURI() {
            return Geosparql.Functions.nearby;
        }

        @Override
        public NearbyPlanNode copy() {
            // The copy passes the same objects, so the constructor rebuilds mInputs with the same
            // result.
            return new NearbyPlanNode(getArg(), getSubjects(), getObjects(), getContext(), getScope(), getCost(), getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(), getContextVars(), getAssuredVars(), getAllVars());
        }

        @Override
        protected NearbyPlanNodeBuilder createBuilder() {
            return new NearbyPlanNodeBuilder();
        }

        @Override
        protected boolean canEquals(final Object theObj) {
            // Limits equality to other NearbyPlanNode instances, so a node of another kind with
            // the same fields never compares equal.
            return theObj instanceof NearbyPlanNode;
        }

        public ImmutableList<QueryTerm> getInputs() {
            return mInputs;
        }
    }

    private static final class NearbyPlanNodeBuilder extends AbstractPropertyFunctionNodeBuilder<NearbyPlanNode> {

        @SuppressWarnings("IfStatementWithTooManyBranches")
        @Override
        protected void validate() {
            // Argument layout is [center, radius, unit] or [lat, lon, radius, unit], and exactly
            // one subject must be given.
            super.validate();
            if (mSubjects.size() != 1) {
                throw new IllegalStateException("Only one subject allowed");
            }
            final QueryTerm subject = mSubjects.get(0);
            SpatialQueries.assertWktLiteralTypeOrNotLiteral(subject);

            final Iterator<QueryTerm> iterator = mObjects.iterator();

            //Allow 3 arguments, center, radius and units
            if (mObjects.size() == 3) {

                //validate the center, a WKT literal or a variable
                final QueryTerm center = iterator.next();
                SpatialQueries.assertWktLiteralTypeOrNotLiteral(center);

            } else if (mObjects.size() == 4) {
                //OK, two args for lat/lon now
                final QueryTerm lat = iterator.next();
                final QueryTerm lon = iterator.next();
                SpatialQueries.assertValidLatitudeOrVariable(lat);
                SpatialQueries.assertValidLongitudeOrVariable(lon);
            } else {
                throw new IllegalStateException("Invalid number of arguments to geo:nearby, 3 or 4 expected, got " + mObjects.size());
            }
            // Both branches leave the iterator just after the location terms, so these two reads
            // get the radius and unit in either layout.
            final QueryTerm radiusTerm = iterator.next();
            final QueryTerm unitTerm = iterator.next();

            // getRadius and NearbyOperator read the radius value directly, with no bindings, which
            // is why it must be constant.
            if (!radiusTerm.isConstant()) {
                throw new IllegalStateException("Radius cannot be a variable");
            }

            if (!(radiusTerm.getValue().value() instanceof Literal)) {
                throw new IllegalStateException("Radius must be a numeric literal");
            } else {
                final double radiusValue = Literal.doubleValue((Literal) radiusTerm.getValue().value());
                // Zero passes this check, and only a negative value is rejected.
                if (radiusValue < 0) {
                    throw new IllegalStateException("Radius must be a non-negative number");
                }
            }

            if (unitTerm.isVariable()) {
                throw new IllegalStateException("Unit cannot be a variable");
            }
            // The unit must be one SpatialQueries.toUnit can resolve, since getRadius converts
            // through it.
            if (!SpatialQueries.isUnit(unitTerm.getValue().value())) {
                throw new IllegalStateException(unitTerm.getValue() + " is not a known unit.");
            }
        }

        public boolean hasInputs() {
            // Same rule as NearbyPlanNode, but it also returns false when the objects are null or
            // empty instead of failing.
            return mObjects != null && mObjects.size() > 0 && mObjects.get(0).isVariable();
        }

        public List<QueryTerm> getInputs() {
            return hasInputs() ? ImmutableList.of(mObjects.get(0)) : ImmutableList.of();
        }

        @SuppressWarnings("TypeMayBeWeakened")
        @Override
        protected NearbyPlanNode createNode(final ImmutableSet<Integer> theSubjVars,
                                            final ImmutableSet<Integer> theObjVars,
                                            final ImmutableSet<Integer> theContextVars,
                                            final ImmutableSet<Integer> theAllVars) {

            // Non-constant subjects are always bound by this function, so they join the vars the
            // argument already assures.
            final ImmutableSet.Builder<Integer> assuredVars = ImmutableSet.builder();

            mSubjects.stream()
                     .filter(var -> !var.isConstant())
                     .forEach(var -> assuredVars.add(var.getName()));

            assuredVars.addAll(mArg.getAssuredVars());

            // Predicate vars come from the argument node, because this builder has none of its
            // own.
            return new NearbyPlanNode(mArg, mSubjects, mObjects, mContext, mScope, mCost, mCardinality, theSubjVars, mArg.getPredicateVars(), theObjVars, theContextVars, assuredVars.build(), theAllVars);
        }
    }

    @SuppressWarnings("IfMayBeConditional")
    static double getRadius(final List<QueryTerm> theQueryTerms) {
        // The position depends on the layout. For [?c, 10, km] the radius is index 1 and the unit
        // index 2; for [lat, lon, 10, km] they are indexes 2 and 3.
        final QueryTerm radiusTerm = theQueryTerms.size() == 3 ? theQueryTerms.get(1) : theQueryTerms.get(2);
        final QueryTerm unitTerm = theQueryTerms.size() == 3 ? theQueryTerms.get(2) : theQueryTerms.get(3);
        final double radius = Literal.doubleValue((Literal) radiusTerm.getValue().value());
        final Value unit = unitTerm.getValue().value();
        // The radius is converted from the unit into degrees, the measure used by the spatial
        // context and the index calls.
        return SpatialQueries.toUnit(unit).toDegrees(radius);
    }
    
    @SuppressWarnings("IfMayBeConditional")
    static Point getLocation(final List<QueryTerm> theQueryTerms,
                             final GeospatialIndexConnection theIndexConnection,
                             final SpatialContext theSpatialContext) {

        // A fresh ShapeSolution is built only to resolve the location terms against this context
        // and index.
        final SpatialOperator.ShapeSolution shapeSolution = new SpatialOperator.ShapeSolution(theSpatialContext,
                                                                                              theIndexConnection);
        return getLocation(shapeSolution, theQueryTerms);
    }

    @SuppressWarnings("IfMayBeConditional")
    private static Point getLocation(final SpatialOperator.ShapeSolution theShapeSolution, final List<QueryTerm> theArgs) {
        // Three objects means one center term; otherwise the first two objects are latitude and
        // longitude.
        if (theArgs.size() == 3) {
            return theShapeSolution.getPoint(theArgs.get(0));
        } else {
            return theShapeSolution.getPoint(theArgs.get(0), theArgs.get(1));
        }

    }

    /**
     * Operator for geo:nearby. mRadius is worked out once in the constructor, which is valid
     * because the validator requires a constant radius and unit.
     */
    private static final class NearbyOperator extends SpatialOperatorWithInputShape<Point> {
        
        private final double mRadius;

        NearbyOperator(final ExecutionContext theExecContext, final NearbyPlanNode theNode, final Operator theChild) throws TranslateException {
            super(theExecContext, theNode, theChild);
            mRadius = getRadius(mNode.getObjects());
        }

        /**
         * Keeps the same node and radius; only the child operator changes.
         */
        public NearbyOperator copyForArgument(final Operator theArg) {
            return new NearbyOperator(mExecutionContext, (NearbyPlanNode) mNode, theArg);
        }

        @Override
        protected Point getInputShape(final ShapeSolution theShapeSolution, final ImmutableList<QueryTerm> theArgs) {
            // The location comes from the node's own objects, resolved against the given shape
            // solution for the current input.
            return getLocation(theShapeSolution, mNode.getObjects());
        }

        @Override
        protected boolean eval(final Point theInputShape, final Shape theOutputShape) {
            final Shape nearbyArea = mShapeSolution.getContext().makeCircle(theInputShape, mRadius);
            // Anything not disjoint matches, so a shape that only touches the circle's edge counts
            // as nearby.
            return nearbyArea.relate(theOutputShape) != SpatialRelation.DISJOINT;
        }

        @Override
        protected CloseableIterator<Feature> eval(final Point theInputShape) throws GeoException {
            // Without a shape to test, the index itself lists the features within mRadius degrees
            // of the point.
            return mGeoConn.nearby(theInputShape, mRadius);
        }
    }
}
