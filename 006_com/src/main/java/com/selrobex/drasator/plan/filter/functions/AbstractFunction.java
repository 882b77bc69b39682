/*
 * Base for filter functions: the constructors fix an arity range and one or more name URIs. The
 * final evaluate checks the argument count against that range before handing the arguments to the
 * subclass's internalEvaluate. The protected assert helpers let subclasses check and cast single
 * arguments, and each throws FunctionEvaluationException with the primary name in its message.
 * Equality and hashing use only the names and the arity, so any two instances with the same name
 * list and range count as one.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Base class for all functions which provides a bit of common functionality.
 *
 */
public abstract class AbstractFunction implements Function {

	/**
	 * Ordered names; index 0 is the primary name that getName returns, and the constructor
	 * requires at least one.
	 */
	private final ImmutableList<String> mURIs;
	protected final Range<Integer> mNumReqArgs;

	/**
	 * Shortcut for a fixed count: 2 becomes the range that contains only 2.
	 */
	protected AbstractFunction(int theNumReqArgs, String... theURIs) {
		this(Range.singleton(theNumReqArgs), theURIs);
	}

	protected AbstractFunction(Range<Integer> theRange, String... theURIs) {
		Preconditions.checkNotNull(theURIs, "Function name cannot be null");
		Preconditions.checkArgument(theURIs.length > 0, "Function must have a name");
		mURIs = ImmutableList.copyOf(theURIs);
		mNumReqArgs = theRange;
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		else if (o == this) {
			return true;
		}
		// Any subclass qualifies, so two different classes with equal name lists and equal arity
		// compare equal.
		if (o instanceof AbstractFunction) {
			AbstractFunction aFunc = (AbstractFunction) o;
			return mNumReqArgs.equals(aFunc.mNumReqArgs) && mURIs.equals(aFunc.mURIs);
		}
		else {
			return false;
		}
	}

	@Override
	public final Range<Integer> getArity() {
		return mNumReqArgs;
	}

	@Override
	public final int hashCode() {
		return Objects.hashCode(mURIs, mNumReqArgs);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public final String getName() {
		return mURIs.get(0);
	}

	@Override
	public final List<String> getNames() {
		return mURIs;
	}

	/**
	 * Final so the count check cannot be skipped; once it passes, a subclass may read any index
	 * below the lower bound of its range without its own bounds check.
	 */
	@Override
	public final Value evaluate(Value... theArgs) throws FunctionEvaluationException {

		assertRequiredArgs(theArgs);

		return internalEvaluate(theArgs);
	}

	protected abstract Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException;	
	
	private void assertRequiredArgs(Value... theArgs) throws FunctionEvaluationException {

		// A null array counts as zero arguments, so it passes only for ranges that contain 0; for
		// example, E, with range 0 to 1, throws when given two arguments and reports 2 found.
		int aNumArgs = (theArgs == null) ? 0 : theArgs.length;

		if (!mNumReqArgs.contains(aNumArgs)) {
			throw new FunctionEvaluationException(mNumReqArgs + " arguments expected, " + aNumArgs + " found.  Unable to evaluate");
		}
	}

	protected final URI assertURI(Value theValue) throws FunctionEvaluationException {
		if (!(theValue instanceof URI)) {
			throw new FunctionEvaluationException( "Invalid argument to " + getName() + " argument MUST be a URI value, was: " + theValue);
		}

		return (URI) theValue;
	}

	protected final BNode assertBNode(Value theValue) throws FunctionEvaluationException {
		if (!(theValue instanceof BNode)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a BNode value, was: " + theValue);
		}

		return (BNode) theValue;
	}

	protected final Literal assertLiteral(Value theValue) throws FunctionEvaluationException {
		if (!(theValue instanceof Literal)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a literal value, was: " + theValue);
		}

		return (Literal) theValue;
	}

	protected final Literal assertStringLiteral(Value theValue) throws FunctionEvaluationException {
		if (!(theValue instanceof Literal)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a String literal value, was: " + theValue);
		}

		Literal aLiteral = (Literal) theValue;

		if (!EvalUtil.isStringLiteral(aLiteral)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a String literal value, was: " + theValue);
		}

		return aLiteral;
	}

	protected final Literal assertTypedLiteral(Value theValue, URI theDatatype) throws FunctionEvaluationException {
		Literal aLiteral = assertLiteral(theValue);

		// Null-safe comparison: a literal without a datatype matches only when theDatatype is also
		// null.
		if (!Objects.equal(aLiteral.getDatatype(), theDatatype)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a typed literal value, was: " + aLiteral.getDatatype() + " but expected: " + theDatatype);
		}

		return aLiteral;
	}

	protected final Literal assertNumericLiteral(Value theValue) throws FunctionEvaluationException {
		Literal aLiteral = assertLiteral(theValue);

		// The null check runs first so EvalUtil is never asked about a missing datatype; an
		// untyped literal fails here.
		if(aLiteral.getDatatype() == null || !EvalUtil.isNumericDatatype(aLiteral.getDatatype())) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a numeric literal value, was: " + aLiteral);
		}

		return aLiteral;
	}

	protected final Literal assertSimpleLiteral(Value theValue) throws FunctionEvaluationException {
		if (!(theValue instanceof Literal)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a simple literal value, was: " + theValue);
		}

		Literal aLiteral = (Literal) theValue;

		if (!EvalUtil.isSimpleLiteral(aLiteral)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a simple literal value, was: " + theValue);
		}

		return aLiteral;
	}

	/**
	 * Not final: the default returns this same instance, and a subclass may override it to return
	 * a fresh one.
	 */
	public Function initialize() {
		return this;
	}
}
