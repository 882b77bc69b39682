/*
 * Base for spatial property-function operators. It resolves the geospatial connection and index
 * from the execution context, and it works out the subject variable and, when the subject is
 * constant, the subject's shape once up front. Subclasses bind results through extend, which
 * writes a value into the subject slot of an extended solution. The nested ShapeSolution turns
 * query terms into shapes, points or doubles, either against a solution loaded with set or, before
 * any set, from constants only.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyFunctionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndexConnection;
import com.selrobex.drasator.spatial.db.GeospatialConnectableConnection;
import com.selrobex.drasator.spatial.io.CRSAwareGeospatialSource;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;

abstract class SpatialOperator extends AbstractUnaryOperator implements PropertyFunctionOperator {
		
	 protected final GeospatialConnectableConnection mConnection;
	 protected final GeospatialIndexConnection mGeoConn;
	 protected final PropertyFunctionPlanNode mNode;
	 protected Solution mSolution;
	 
	 private Iterator<Feature> mCurr = ImmutableSet.<Feature>of().iterator();
	 private Iterator<Pair<Shape, Solution>> mLocation;
	 
	 /**
	  * Variable index of the first subject; a negative value makes extend return solutions
	  * unchanged.
	  */
	 protected final int mVar;
	 protected final Optional<Shape> mSubjShape;
	 /**
	  * True when the subject is constant but resolves to no shape, e.g. a resource with no feature
	  * in the index.
	  */
	 protected final boolean mSubjInvalid;
	 protected final SolutionExtender mExtender;
	 protected final ShapeSolution mShapeSolution;
	 
	 public SpatialOperator(ExecutionContext theExecContext,  Operator theChild, PropertyFunctionPlanNode theNode) throws TranslateException {
			super(theExecContext, theChild);
			
			try {
				mConnection = theExecContext.getConnection().as(GeospatialConnectableConnection.class).orElseThrow(() -> new TranslateException("The database has geospatial functionality disabled, cannot perform spatial queries."));
			} catch (TranslateException e) {
				// XXX: Shouldn't happen
				throw new AssertionError(e);
			}
			// Throws IllegalArgumentException if the connection offers no index view.
			mGeoConn = mConnection.as(GeospatialIndexConnection.class).orElseThrow(IllegalArgumentException::new);
			
			mNode = theNode;
			mShapeSolution = new ShapeSolution(mConnection.getSpatialContext(), mGeoConn);
			
			// Only the first subject is used; builders such as the relate one allow exactly one.
			final QueryTerm aSubj = theNode.getSubjects().iterator().next();
			 
			mVar = aSubj.getName();
			
			// Resolved before any solution is set, so ShapeSolution can evaluate only constants at
			// this point.
			mSubjShape = aSubj.isConstant() ? Optional.ofNullable(mShapeSolution.getShape(aSubj)) : Optional.empty();
			mSubjInvalid = aSubj.isConstant() && !mSubjShape.isPresent();
			
			// The extender and the template solution both cover all of the node's variables.
			mExtender = theExecContext.getSolutionFactory().createSolutionExtender(getVars());
			mSolution = theExecContext.getSolutionFactory().variables(getVars()).newSolution();
		}
	 
	 protected Solution extend(Solution theSolution, long theValue) {
			// A negative index leaves no slot to write, so the input solution is returned as is.
			if (mVar < 0) {
				return theSolution;
			}
			// The input is extended and then the subject slot is set, e.g. extend(s, 42) returns
			// the extended s with the subject bound to 42.
			final Solution aExtended = mExtender.extend(theSolution);

			aExtended.set(mVar, theValue);
			return aExtended;
		}
	 
	 @Override
	 public Set<Integer> getBoundVars() {
		 // Only the subject variables are reported as bound by this operator.
		 return this.mNode.getSubjectVars();
	 }
	 
	 @Override
	 public Set<Integer> getVars() {
		 return this.mNode.getAllVars();
	 }
	 
	 @Override
	 public void accept(OperatorVisitor theVisitor) {
		 theVisitor.visit(this);
	 }
	 
	 /**
	  * Holds the current solution as values, together with the spatial context and index, so terms
	  * can be resolved to geometry.
	  */
	 protected static class ShapeSolution {
			private final ValueSolution mSoln = new ValueSolution();
			private final SpatialContext mContext;
			private final GeospatialIndexConnection mGeoConn;
			private boolean initialized = false;
			
			public ShapeSolution(SpatialContext theContext, GeospatialIndexConnection theGeoConn) {
				mContext = theContext;
				mGeoConn = theGeoConn;
			}
			
			public SpatialContext getContext() {
				return mContext;
			}
			
			public void set(Solution theSoln, MappingDictionary theMappings) {
				// Once set, terms are evaluated against the solution instead of only as constants.
				initialized = true;
				mSoln.set(theSoln, theMappings);
			}
			
			public Point getPoint(QueryTerm theTerm) throws OperatorException {
				final Shape aShape = getShape(theTerm);
				return aShape == null ? null : aShape.getCenter();
			}
			
			public Point getPoint(QueryTerm theLat, QueryTerm theLong) throws OperatorException {
				final OptionalDouble aLat = getDouble(theLat);
				final OptionalDouble aLong = getDouble(theLong);
				
				if (aLat.isPresent() && aLong.isPresent()) {
					// makePoint takes x then y, so longitude goes first, e.g. lat 51.5 and long
					// -0.1 give the point (-0.1, 51.5).
					return mContext.makePoint(aLong.getAsDouble(), aLat.getAsDouble());
				}
				
				// Null when either coordinate is missing or not a literal.
				return null;
			}
			
			public Shape getShape(int theVar) throws OperatorException {
				// An error value yields null instead of an exception.
				ValueOrError val = mSoln.get(theVar);
				if (val.isError()) {
					return null;
				}
				return getShape(Expressions.variable(theVar), val.value());
			}
			
			private Value evaluate(QueryTerm theTerm) {
				// Before set is called only constant terms have a value; variables evaluate to an
				// error and thus to null.
				ValueOrError v = initialized ? theTerm.evaluate(mSoln) : theTerm.isConstant()?theTerm.getValue():ValueOrError.Error;
				if (v.isError()) {
					return null;
				}
				
				return v.value();
			}
			
			public Shape getShape(QueryTerm theTerm) throws OperatorException {
				return this.getShape(theTerm, evaluate(theTerm));
			}

			public Shape getShape(QueryTerm theTerm, Value aValue) throws OperatorException {
				try {
					if (aValue == null) {
						return null;
					}
					 else if (aValue instanceof Literal) {						
						// A ShapeLiteral already carries its shape and skips WKT parsing; other
						// literals pass through scrubCRS before they are parsed.
						if (aValue instanceof ShapeLiteral) {
							return ((ShapeLiteral)aValue).shape();
						}
						return mContext.readShapeFromWkt(CRSAwareGeospatialSource.scrubCRS(Value.lex(aValue)));
					} else {
						// A non-literal is looked up by id. A ProvidesLong term supplies the id
						// from the current solution, an IRI value is looked up in the dictionary,
						// and other terms use their own index.
						long aId = theTerm instanceof ProvidesLong?((ProvidesLong)theTerm).longValue(mSoln):aValue instanceof IRI?mSoln.getDictionary().getID(aValue):theTerm.getIndex();
						// An id absent from the index gives null rather than an error.
						return mGeoConn.get(aId)
		                    .map(Feature::getShape)
		                    .orElse(null);	
					}
				} catch (GeoException | ParseException theE) {
					throw new OperatorException(theE);
				}
			}
			
			public OptionalDouble getDouble(QueryTerm theTerm) throws OperatorException {
				Value v = evaluate(theTerm);
				// Non-literals and error values give an empty result; a literal is converted with
				// Literal.doubleValue.
				if (!(v instanceof Literal)) {
					return OptionalDouble.empty();
				} else {
					return OptionalDouble.of(Literal.doubleValue((Literal)v));
				}
			}
		}
}
