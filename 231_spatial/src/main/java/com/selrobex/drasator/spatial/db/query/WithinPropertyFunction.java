/*
 * Plans and runs geof:within as a property function. The builder checks the terms and creates a
 * WithinPlanNode. translate turns that node into a WithinOperator, but only when the connection
 * supports geospatial queries. getEnvelope builds the search area from the objects: one shape, two
 * corner terms, or a latitude and longitude for each corner. Costing asks the index how many
 * features lie within that area, and the operator uses the same area to fetch candidates from the
 * index and to test each one; a shape equal to the area counts as within.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.db.GeospatialConnectableConnection;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * A property function implementation of the geof:within function
 */
final class WithinPropertyFunction extends SpatialPropertyFunction {

	/**
	 * The only IRI this property function answers to, so getURIs always returns a one-element
	 * list.
	 */
	private static final List<IRI> URI_LIST = ImmutableList.of(Geosparql.Functions.within);

	@Override
	public List<IRI> getURIs() {
		return URI_LIST;
	}

	@Override
	public PropertyFunctionNodeBuilder newBuilder() {
		return new WithinPlanNodeBuilder();
	}

	@Override
	public Operator translate(final ExecutionContext theConn, final PropertyFunctionPlanNode theNode, final Operator theOperator) throws TranslateException {
		// Only nodes made by WithinPlanNodeBuilder can be translated, because WithinOperator needs
		// a WithinPlanNode.
		if (!(theNode instanceof WithinPlanNode)) {
			throw new TranslateException("This property function can only translate spatial nodes");
		}

		// The returned connection is discarded. The call is only a check that fails early with a
		// clear message when geospatial support is disabled.
		theConn.getConnection().as(GeospatialConnectableConnection.class)
		                       .orElseThrow(() -> new TranslateException("The database has geospatial functionality disabled, cannot perform spatial queries."));

		return new WithinOperator(theConn, (WithinPlanNode) theNode, theOperator);
	}

	@Override
	public String explain(final PropertyFunctionPlanNode theNode, final QueryTermRenderer theTermRenderer) {
		// The objects are joined with commas, followed by the first subject (the builder allows
		// exactly one) and the cardinality. For example, objects ?ll and ?ur with subject ?f
		// render as "Within(?ll, ?ur) -> ?f" followed by the cardinality text.
		return String.format("Within(%s) -> %s%s",
		                     theNode.getObjects()
		                            .stream()
		                            .map(theTermRenderer::render)
		                            .collect(Collectors.joining(", ")),
		                     theTermRenderer.render(theNode.getSubjects().get(0)),
		                     ExplainRenderer.toCardinalityString(theNode));
	}

	@Override
	public void estimate(PropertyFunctionPlanNode theNode, Costs.CostingContext theContext) throws PlanException {
		// The index count is used only when there is a connection, it is geospatial, and the area
		// can be resolved at plan time. In every other case, including a null envelope, costing
		// falls back to super.estimate.
		if (theContext.getConnection() != null) {
			Optional<GeospatialConnectableConnection> aHasConn = theContext.getConnection().as(GeospatialConnectableConnection.class);

			if (aHasConn.isPresent()) {
				GeospatialConnectableConnection aConn = aHasConn.get();

				Shape aShape = getShape(theNode, aConn.getIndexConnection(), aConn.getSpatialContext());

				if (aShape != null) {
					try {
						// The number of indexed features within the area becomes the node's
						// cardinality.
						long aCardinality = aConn.getIndexConnection().withinSize(aShape);
						estimate(theNode, aCardinality);
						return;
					}
					catch (GeoException e) {
						// An index failure is rethrown instead of falling back to the default
						// estimate.
						throw new OperatorException(e);
					}
				}
			}
		}

		super.estimate(theNode, theContext);
	}

	private Shape getShape(final PropertyFunctionPlanNode theNode, final GeospatialIndexConnection theIndexConnection, final SpatialContext theSpatialContext) {
		// Each costing call builds a fresh ShapeSolution, so estimate and WithinOperator resolve
		// the area through the same getEnvelope logic.
		SpatialOperator.ShapeSolution aShapeSolution = new SpatialOperator.ShapeSolution(theSpatialContext, theIndexConnection);

		return getEnvelope(aShapeSolution, theNode.getObjects());
	}

	private static final class WithinPlanNode extends AbstractPropertyFunctionPlanNode {

		private final ImmutableList<QueryTerm> mInputs;

		WithinPlanNode(final PlanNode theArg, final List<QueryTerm> theSubjects, final List<QueryTerm> theObjects, final QueryTerm theContext,

		               final QueryDataset.Scope theScope, final double theCost, final Cardinality theCardinality,

		               final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
			super(theArg,

			      theSubjects, theObjects,

			      theContext,

			      theScope, theCost, theCardinality,

			      theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

			// Only variable objects are kept, in their original order. Constants are resolved
			// directly and are not inputs. This uses the same filter as
			// WithinPlanNodeBuilder.getInputs.
			mInputs = FluentIterable.from(theObjects).filter(term -> term.isVariable()).toList();
		}

		@Override
		public IRI getURI() {
			return Geosparql.Functions.within;
		}

		@Override
		public WithinPlanNode copy() {
			// The copy gets the same objects, so its mInputs list is rebuilt identically by the
			// constructor.
			return new WithinPlanNode(getArg(), getSubjects(), getObjects(), getContext(), getScope(), getCost(), getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(), getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected WithinPlanNodeBuilder createBuilder() {
			return new WithinPlanNodeBuilder();
		}

		protected boolean canEquals(final Object theObj) {
			return theObj instanceof WithinPlanNode;
		}

		/**
		 * @return the inputs
		 */
		public ImmutableList<QueryTerm> getInputs() {
			return mInputs;
		}
	}

	/**
	 * A builder for creating {@link com.selrobex.drasator.spatial.db.query.WithinPropertyFunction.WithinPlanNode WithinPlanNode} instances.
	 *
	 * @see WithinPropertyFunction
	 */
	static final class WithinPlanNodeBuilder extends AbstractPropertyFunctionNodeBuilder<WithinPlanNode> {

		@Override
		protected void validate() {
			super.validate();

			// explain and the operator rely on exactly one subject, which is the feature whose
			// shape is tested.
			if (mSubjects.size() != 1) {
				throw new IllegalStateException("Only one subject allowed");
			}

			QueryTerm aSubj = mSubjects.get(0);

			SpatialQueries.assertWktLiteralTypeOrNotLiteral(aSubj);

			// Accepted object counts are 1 (an area shape), 2 (lower-left and upper-right corners)
			// and 4 (lat, long, lat, long). Any other count, including 0 or 3, is rejected, which
			// lets getEnvelope treat every other count as the four-term form.
			if (mObjects.size() == 1) {
				QueryTerm aArg = mObjects.get(0);

				SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg);
			}
			else if (mObjects.size() == 2) {
				QueryTerm aArg = mObjects.get(0);
				QueryTerm aArg2 = mObjects.get(1);

				SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg);
				SpatialQueries.assertWktLiteralTypeOrNotLiteral(aArg2);
			}
			else if (mObjects.size() == 4) {
				QueryTerm aArg1 = mObjects.get(0);
				QueryTerm aArg2 = mObjects.get(1);
				QueryTerm aArg3 = mObjects.get(2);
				QueryTerm aArg4 = mObjects.get(3);

				// The order is the latitude and then the longitude of the lower-left corner,
				// followed by the same two for the upper-right corner. getEnvelope reads the terms
				// in the same pairs.
				SpatialQueries.assertValidLatitudeOrVariable(aArg1);
				SpatialQueries.assertValidLongitudeOrVariable(aArg2);
				SpatialQueries.assertValidLatitudeOrVariable(aArg3);
				SpatialQueries.assertValidLongitudeOrVariable(aArg4);
			}
			else {
				throw new IllegalStateException("Invalid number of arguments to geof:within");
			}
		}

		@Override
		protected WithinPlanNode createNode(final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAllVars) {
			// The assured variables are every variable subject plus those already assured by the
			// argument plan. Object variables are not added, since they are inputs that must be
			// bound elsewhere.
			ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			for (QueryTerm aVar : mSubjects) {
				if (!aVar.isConstant()) {
					aAssured.add(aVar.getName());
				}
			}
			aAssured.addAll(mArg.getAssuredVars());

			return new WithinPlanNode(mArg, mSubjects, mObjects, mContext, mScope, mCost, mCardinality, theSubjVars, mArg.getPredicateVars(), theObjVars, theContextVars, aAssured.build(), theAllVars);
		}

		@Override
		public boolean hasInputs() {
			// True as soon as any object is a variable, such as a corner bound by an earlier
			// pattern.
			return mObjects.stream().anyMatch(QueryTerm::isVariable);
		}

		@Override
		public List<QueryTerm> getInputs() {
			return FluentIterable.from(mObjects).filter(term -> term.isVariable()).toList();
		}


	}

	private static Shape getEnvelope(SpatialOperator.ShapeSolution theShapeSolution, List<QueryTerm> theArgs) {
		SpatialContext aContext = theShapeSolution.getContext();

		// getEnvelope chooses the area by object count. It returns null when a corner point cannot
		// be resolved, and callers treat null as "area unknown".
		if (theArgs.size() == 1) {
			// With a single object, whatever the shape solution resolves for that term is returned
			// unchanged, which may be null.
			return theShapeSolution.getShape(theArgs.get(0));
		}
		else if (theArgs.size() == 2) {
			Point aLowerLeft = theShapeSolution.getPoint(theArgs.get(0));
			Point aUpperRight = theShapeSolution.getPoint(theArgs.get(1));

			if (aLowerLeft != null && aUpperRight != null) {
				return aContext.makeRectangle(aLowerLeft, aUpperRight);
			}
		}
		else {
			Point aLowerLeft = theShapeSolution.getPoint(theArgs.get(0), theArgs.get(1));
			Point aUpperRight = theShapeSolution.getPoint(theArgs.get(2), theArgs.get(3));

			if (aLowerLeft != null && aUpperRight != null) {
				return aContext.makeRectangle(aLowerLeft, aUpperRight);
			}
		}

		return null;
	}

	private static final class WithinOperator extends SpatialOperatorWithInputShape<Shape> {

		WithinOperator(final ExecutionContext theExecContext, final WithinPlanNode theNode, final Operator theChild) throws TranslateException {
			super(theExecContext, theNode, theChild);
		}


		/**
		 * The copy keeps the execution context and node and replaces only the child operator.
		 */
		public AbstractUnaryOperator copyForArgument(final Operator theArg) {
			return new WithinOperator(mExecutionContext, (WithinPlanNode) mNode, theArg);
		}

		@Override
		protected Shape getInputShape(SpatialOperator.ShapeSolution theShapeSolution, ImmutableList<QueryTerm> theArgs) {
			// The passed arguments are ignored. The area is rebuilt from the node's objects
			// through the operator's own shape solution, matching what estimate computed.
			return getEnvelope(mShapeSolution, mNode.getObjects());
		}

		@Override
		protected boolean eval(Shape theInputShape, Shape theOutputShape) {
			// The relation is taken from the candidate toward the area. WITHIN always matches.
			// CONTAINS matches only when the two shapes are equal, so a candidate identical to the
			// area passes while a larger shape that encloses it does not.
			SpatialRelation aRelation = theOutputShape.relate(theInputShape);

			return aRelation == SpatialRelation.WITHIN || (aRelation == SpatialRelation.CONTAINS && theOutputShape.equals(theInputShape));
		}

		@Override
		protected CloseableIterator<Feature> eval(Shape theInputShape) throws GeoException {
			// Candidate features come from the index's within lookup for the resolved area.
			return mGeoConn.within(theInputShape);
		}
	}
}
