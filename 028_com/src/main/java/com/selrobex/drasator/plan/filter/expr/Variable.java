/*
 * A variable reference expression whose only state is an int binding name; it has no arguments and
 * no constant value, and it gets a value only when evaluated against a solution, which it queries
 * by that name. The same name is used to read raw long bindings and to point a solution's variable
 * cursor. Equality, hashing and ordering all depend on the name alone, so a copy behaves exactly
 * like the original.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Collections;
import java.util.List;

/**
 * A function expression that is a variable reference
 *
 *
 */
public final class Variable implements ProvidesLong, QueryTerm, Comparable<Variable> {

	/**
	 * The single field; every lookup, comparison and hash in this class uses it.
	 */
	private final int mBindingName;

	public Variable(int theName) {
		this.mBindingName = theName;
	}

	private Variable(Variable theProvider) {
		this.mBindingName = theProvider.mBindingName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.drasator.plan.filter.Expression#isConstant()
	 */
	@Override
	public boolean isConstant() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.drasator.plan.filter.Expression#isVariable()
	 */
	@Override
	public boolean isVariable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.drasator.plan.filter.Expression#getValue()
	 */
	@Override
	public ValueOrError getValue() {
		// Without a solution there is nothing to look up, so the shared error is returned;
		// evaluate supplies the real value.
		return ValueOrError.Error;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.drasator.plan.filter.ProvidesLong#getIndex()
	 */
	@Override
	public long getIndex() {
		return 0;
	}
	/**
	 * Returns the variable's name
	 */
    @Override
	public int getName() {
		return this.mBindingName;
	}

	@Override
	public String toString() {
		return String.format("Var(%s)", mBindingName);
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSolution) {
		// A null solution yields the shared error instead of throwing; otherwise whatever the
		// solution holds for this name is returned unchanged.
		return theSolution == null ? ValueOrError.Error : theSolution.get(mBindingName);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj == null) {
			return false;
		}
		else if (theObj instanceof Variable) {
			final Variable aProvider = (Variable) theObj;
			// Only the name is compared, so a copy made by copy() equals its source.
			return this.mBindingName == aProvider.mBindingName;
		}

		return false;
	}

	@Override
	public long longValue(ValueSolution theSolution) {
		// A null solution yields 0; otherwise the long is read from the solution's bindings under
		// this name.
		return theSolution == null ? 0 : theSolution.getBindings().get(mBindingName);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public List<Expression> getArgs() {
		return Collections.emptyList();
	}

	@Override
	public void setArgs(List<Expression> theArgs) {
		// NO-OP
	}

	@Override
	public void replaceArg(Expression theOldChild, Expression theNewChild) {
		// NO-OP
	}

	@Override
	public Variable copy() {
		// The private constructor carries over only the name, which is the whole state.
		return new Variable(this);
	}

	@Override
	public void readValue(Solution.VariableCursor theCursor, Solution theSolution) {
		// The name is set on the cursor before readVariable is called, so the solution receives a
		// cursor already aimed at this variable.
		theCursor.name = mBindingName;
		theSolution.readVariable(theCursor);
	}

	@Override
	public int hashCode() {
		// Depends only on the name, matching equals; an overflowing product just wraps and stays
		// deterministic.
		return mBindingName*199;
	}

	@Override
	public int compareTo(Variable o) {
		// Integer.compare avoids the overflow a subtraction could cause, e.g. comparing a large
		// positive name with a large negative one.
		return Integer.compare(mBindingName, o.mBindingName);
	}
}
