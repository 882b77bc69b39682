package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractBinaryValueProvider;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

/**
 * <p>The base class for comparisons between {@link ValueProvider}s.</p>
 */
public abstract class Compare extends AbstractBinaryValueProvider {

    /**
     * The comparison operator
     */
    protected final Op mOp;

    /**
     * Create a new comparison between the two value providers.
     *
     * @param theOp       the comparison operator
     * @param theLeftArg  the left side of the comparison
     * @param theRightArg the right side of the comparison
     */
    public Compare(final Op theOp, final ValueProvider theLeftArg, final ValueProvider theRightArg) {
        super(theLeftArg, theRightArg);
        mOp = theOp;
    }

    /**
     * The copy keeps the operator; the superclass constructor handles the arguments.
     */
    Compare(Compare theCompare) {
        super(theCompare);
        mOp = theCompare.mOp;
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Return the comparison operator
     *
     * @return the op
     */
    public Op getOp() {
        return mOp;
    }

    /**
     * Convert the op to a string
     *
     * @param theOp the op
     * @return the string representation
     */
    public static String toOpString(final Op theOp) {
        // Maps each operator to its SPARQL symbol; for example, GTE gives ">=".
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
        }

        // Every constant is handled above, so this is only a fallback.
        return "";
    }

    @Override
    public String toString() {
        return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        // Equal only when the superclass considers the arguments equal and the operators match.
        if (theObj instanceof Compare && super.equals(theObj)) {
            Compare aCompare = (Compare) theObj;
            return mOp == aCompare.mOp;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Mixes in the operator so the hash stays consistent with equals.
        return super.hashCode() + mOp.hashCode();
    }

    /**
     * The possible value comparison operations
     */
    public static enum Op {
        /**
         * invert gives the operator to use after swapping the operands. a < b holds exactly when b
         * > a, so LT maps to GT, while EQ and NE map to themselves.
         */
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
         * Invert the operation. Does NOT negate it! This essentially is flipping
         * the direction of the operation
         *
         * @return the inverted operation
         */
        public abstract Op invert();
    }

    /**
     * Comparator which knows how to compare literals
     */
    protected static final LiteralComparator mLiteralComparator = new LiteralComparator();
}
