package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An embedded triple pattern (<code>&lt;&lt; ?s ?p ?o &gt;&gt;</code>) standing as a term of a pattern or
 * in an expression. It stands for the statement that its terms match; before evaluation the optimizer
 * replaces it with a scan of the statement and a lookup of the statement's identifier, so it has no
 * value of its own: evaluating it gives an error.
 */
public final class EmbeddedTriplePattern implements QueryTerm {

	private QueryTerm mSubject;

	private QueryTerm mPredicate;

	private QueryTerm mObject;

	/**
	 * The graph of the statement, null if not given.
	 */
	private QueryTerm mContext;

	public EmbeddedTriplePattern(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject,
	                             final QueryTerm theContext) {
		mSubject = theSubject;
		mPredicate = thePredicate;
		mObject = theObject;
		mContext = theContext;
	}

	public EmbeddedTriplePattern(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
		this(theSubject, thePredicate, theObject, null);
	}

	public QueryTerm getSubject() {
		return mSubject;
	}

	public QueryTerm getPredicate() {
		return mPredicate;
	}

	public QueryTerm getObject() {
		return mObject;
	}

	public QueryTerm getContext() {
		return mContext;
	}

	/**
	 * A scan of the statements this pattern matches.
	 */
	public ScanNode toScan() {
		return PlanNodes.scan().bgp(mSubject, mPredicate, mObject, mContext).build();
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public boolean isVariable() {
		return false;
	}

	@Override
	public ValueOrError getValue() {
		return ValueOrError.Error;
	}

	@Override
	public long getIndex() {
		return NO_INDEX;
	}

	@Override
	public int getName() {
		return NO_NAME;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSolution) {
		return ValueOrError.Error;
	}

	@Override
	public void replaceArg(final Expression theCurrent, final Expression theNew) {
		if (mSubject == theCurrent) {
			mSubject = (QueryTerm) theNew;
		}
		else if (mPredicate == theCurrent) {
			mPredicate = (QueryTerm) theNew;
		}
		else if (mObject == theCurrent) {
			mObject = (QueryTerm) theNew;
		}
		else if (mContext == theCurrent) {
			mContext = (QueryTerm) theNew;
		}
	}

	@Override
	public void setArgs(final List<Expression> theArgs) {
		mSubject = (QueryTerm) theArgs.get(0);
		mPredicate = (QueryTerm) theArgs.get(1);
		mObject = (QueryTerm) theArgs.get(2);
		mContext = theArgs.size() > 3 ? (QueryTerm) theArgs.get(3) : null;
	}

	/**
	 * Subject, predicate and object, and the context if there is one.
	 */
	@Override
	public List<Expression> getArgs() {
		final List<Expression> aArgs = new ArrayList<>(Arrays.asList(mSubject, mPredicate, mObject));
		if (mContext != null) {
			aArgs.add(mContext);
		}
		return aArgs;
	}

	@Override
	public EmbeddedTriplePattern copy() {
		return new EmbeddedTriplePattern(copy(mSubject), copy(mPredicate), copy(mObject), copy(mContext));
	}

	private static QueryTerm copy(final QueryTerm theTerm) {
		return theTerm == null ? null : (QueryTerm) theTerm.copy();
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (!(theObj instanceof EmbeddedTriplePattern)) {
			return false;
		}
		final EmbeddedTriplePattern aThat = (EmbeddedTriplePattern) theObj;
		return Objects.equals(mSubject, aThat.mSubject) && Objects.equals(mPredicate, aThat.mPredicate)
		       && Objects.equals(mObject, aThat.mObject) && Objects.equals(mContext, aThat.mContext);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mSubject, mPredicate, mObject, mContext);
	}

	@Override
	public String toString() {
		return "<< " + mSubject + " " + mPredicate + " " + mObject + (mContext == null ? "" : " " + mContext) + " >>";
	}
}
