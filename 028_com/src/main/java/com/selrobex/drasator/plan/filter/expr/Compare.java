/*
 * Shares the operator, operands, literal comparator and structural equality among binary
 * comparison expressions, and leaves evaluation to subclasses. Subclasses read mOp and
 * mLiteralComparator directly. The copy constructor carries both fields over, so a copy keeps any
 * comparator set through setLiteralComparator.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.google.common.base.Objects;

/**
 * Base class for binary comparison expressions
 */
public abstract class Compare extends AbstractExpression implements ComparesLiterals {
	protected final Op mOp;
	/**
	 * Holds EXTENDED until setLiteralComparator replaces it, and is passed on to copies.
	 */
	protected LiteralComparator mLiteralComparator = LiteralComparator.EXTENDED;

	/**
	 * invert gives the operator to use when the operands are swapped, which is not the logical
	 * negation. GT maps to LT, while EQ and NE map to themselves.
	 */
	public enum Op {
		EQ {
			public Op invert() {
				return EQ;
			}
		},
		NE {
			public Op invert() {
				return NE;
			}
		},
		GTE {
			public Op invert() {
				return LTE;
			}
		},
		GT {
			public Op invert() {
				return LT;
			}
		},
		LTE {
			public Op invert() {
				return GTE;
			}
		},
		LT {
			public Op invert() {
				return GT;
			}
		};

		/**
		 * Return the operator to use when the operands are swapped
		 *
		 * ?subj > ?value is equivalent to ?value < ?subj
		 */
		public abstract Op invert();
	}

	public Compare(Op theOp, Expression theLeftArg, Expression theRightArg) {
		super(theLeftArg, theRightArg);
		mOp = theOp;
	}

	Compare(Compare theCompare) {
		super(theCompare);

		mOp = theCompare.mOp;
		mLiteralComparator = theCompare.mLiteralComparator;
	}

	@Override
	public void setLiteralComparator(LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	public Op getOp() {
		return mOp;
	}

	public static String toOpString(Op theOp) {
		switch (theOp) {
			case EQ:
				return "=";
			case NE:
				return "!=";
			case GT:
				return ">";
			case GTE:
				return ">=";
			case LT:
				return "<";
			case LTE:
				return "<=";
			default:
				// Java does not treat a switch over every enum constant as exhaustive for returns,
				// so this branch lets the method compile. None of the six defined operators
				// reaches it.
				return "";
		}
	}

	@Override
	public String toString() {
		return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
	}

	@Override
	public Expression getFirstArg() {
		return super.getFirstArg();
	}

	@Override
	public Expression getSecondArg() {
		return super.getSecondArg();
	}

	/**
	 * Requires the same concrete class, the same operator and arguments equal by the superclass
	 * check. A DefaultCompare and a CompareWithConstantLiteral with identical operator and
	 * arguments are therefore not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		else if (o == null || !o.getClass().equals(getClass())) {
			return false;
		}

		Compare aCompare = (Compare) o;
		return mOp == aCompare.mOp && super.equals(aCompare);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), mOp);
	}
}
