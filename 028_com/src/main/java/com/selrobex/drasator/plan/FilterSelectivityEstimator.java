/*
 * Estimates what fraction of rows a filter expression lets through, as a number from 0 to 1, for
 * use in query planning. The static entry point runs a fresh visitor over the expression and reads
 * back the single field where each visit stores its result. Composite nodes score each child
 * through a helper that saves and restores that field, then combine the child scores. Comparisons
 * with a constant on one side and a single variable on the other use the index's triple pattern
 * statistics; most other shapes get fixed guesses.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.ContainsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.EqualsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.impl.BooleanLiteral;

import org.apache.commons.lang3.mutable.MutableObject;

public final class FilterSelectivityEstimator extends BaseExpressionVisitor {

	static double estimateSelectivity(IndexReader reader, PlanVarInfo info, Expression valueProvider) {
		FilterSelectivityEstimator estimator = new FilterSelectivityEstimator(reader, info);
		valueProvider.accept(estimator);
		return estimator.getSelectivity();
	}

	/**
	 * Result slot shared by all visit methods. It starts at 1.0, so a node whose visit does
	 * nothing (Variable, Constant, Coalesce, Exists) counts as passing everything.
	 */
	private double mySelectivity;
	private final PlanVarInfo myVarInfo;
	private final IndexReader myReader;

	private FilterSelectivityEstimator(IndexReader reader, PlanVarInfo varInfo) {
		mySelectivity = 1.0;
		myReader = reader;
		myVarInfo = varInfo;
	}

	private double getSelectivity() {
		return mySelectivity;
	}

	/**
	 * Scores a subexpression in isolation. The field is reset to 1.0 before the visit and restored
	 * afterwards, so a parent such as And can score both children without one child's result
	 * leaking into the other or overwriting the parent's pending value.
	 */
	private double selectivity(Expression node) {
		double curr = mySelectivity;
		mySelectivity = 1.0;
		node.accept(this);
		double result = mySelectivity;
		mySelectivity = curr;
		return result;
	}

	@Override
	protected void defaultVisit(Expression provider) {
		// A neutral 0.5 for expressions that get no more specific handling.
		mySelectivity = 0.5;
	}

	@Override
	public void visit(Variable theExpr) {
		// handled by the comparison code
	}

	@Override
	public void visit(Constant theExpr) {
		// handled by the comparison code

	}

	@Override
	public void visit(Not theExpr) {
		// Complement of the argument, e.g. an argument scored 0.01 gives 0.99.
		mySelectivity = 1.0 - selectivity(theExpr.getArg());
	}

	@Override
	public void visit(SameTerm theExpr) {
		mySelectivity = comparisonSelectivity(theExpr.getArgs().get(0), theExpr.getArgs().get(1), Compare.Op.EQ);
	}

	/**
	 * Both sides must each be a constant or contain exactly one variable occurrence; otherwise the
	 * answer is 0.5. Two constants are decided exactly. EQ and NE compare their long values, the
	 * ordering operators use DefaultCompare with the extended literal comparator, and any other
	 * operator gives 0.0. Constant against variable uses statistics for EQ and NE and a flat 0.01
	 * for ordering operators. Variable against variable gives 0.5.
	 */
	private double comparisonSelectivity(Expression a, Expression b, Compare.Op op) {
		final Constant aConst = Expressions.isConstant(a) ? (Constant) a: null;
		final Constant bConst = Expressions.isConstant(b) ? (Constant) b: null;

		final Variable aVar = getSingleVarFunctionArgument(a);
		final Variable bVar = getSingleVarFunctionArgument(b);

		// Despite the names, these flags mean "is a constant".
		final boolean aIsBoundVar = aConst != null;
		final boolean bIsBoundVar = bConst != null;

		final boolean aIsVar = aVar != null;
		final boolean bIsVar = bVar != null;

		if ((aIsBoundVar || aIsVar) && (bIsBoundVar || bIsVar)) {
			// both expressions contain a variable name already or a value and we
			// can evaluate the comparison if they're both values
			if (aIsBoundVar && bIsBoundVar) {
				long aValIdx = ((ProvidesLong)a).longValue(null);
				long bValIdx = ((ProvidesLong)b).longValue(null);

				switch (op) {
					case EQ: return aValIdx == bValIdx ? 1.0 : 0.0;
					case NE: return aValIdx != bValIdx ? 1.0 : 0.0;
					case LT:
					case LTE:
					case GT:
					case GTE:
						boolean v = DefaultCompare.isTrue(null, op, a, b, LiteralComparator.EXTENDED).isTrue();
						return v ? 1.0 : 0.0;
				}

				return 0.0;
			}
			else if (aIsBoundVar || bIsBoundVar) {
				// only one of them is a var
				int varName = (aIsVar ? aVar : bVar).getName();
				// The constant's long value is what the statistics lookup matches on.
				long constVal = bIsBoundVar ? ((ProvidesLong)b).longValue(null) : ((ProvidesLong)a).longValue(null);
				switch (op) {
					case EQ: return estimateVarEqualsConstantSelectivity(varName, constVal);
					// Inequality is the complement of the equality estimate, e.g. 0.05 becomes
					// 0.95.
					case NE: return 1.0 - estimateVarEqualsConstantSelectivity(varName, constVal);
					case LT:
					case LTE:
					case GT:
					case GTE:
						return 0.01;
				}
				return 0.0;
			}
			else {
				// both expression contain variables
				return 0.5;
			}
		}

		// determining selectivity of arbitrary comparisons is difficult
		return 0.5;
	}

	/**
	 * Walks the expression with a throwaway visitor that records the first Variable it is handed.
	 * A second Variable, even the same one again, replaces the record with variable -1. The result
	 * is therefore null when there are no variables, more than one occurrence, or a name that is
	 * not positive.
	 */
	private Variable getSingleVarFunctionArgument(Expression root) {
		final MutableObject<Variable> var = new MutableObject<>();
		root.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(Variable theVar) {
				if (var.getValue() == null) {
					var.setValue(theVar);
				}
				else {
					// if we have exactly one var we return its name, if there are
					// several arguments we set the name to -1 to indicate no var name.
					// we ignore constants.
					var.setValue(Expressions.variable(-1));
				}
			}
		});
		final Variable v = var.getValue();
		return (v != null && v.getName() > 0) ? v : null;
	}

	@Override
	public void visit(And theExpr) {
		// Conjunction takes the smaller child score, e.g. 0.1 and 0.5 give 0.1.
		mySelectivity = Math.min(selectivity(theExpr.getFirstArg()), selectivity(theExpr.getSecondArg()));
	}

	@Override
	public void visit(Or theExpr) {
		// Disjunction takes the larger child score.
		mySelectivity = Math.max(selectivity(theExpr.getFirstArg()), selectivity(theExpr.getSecondArg()));
	}

	@Override
	public void visit(Compare theExpr) {
		mySelectivity = comparisonSelectivity(theExpr.getFirstArg(), theExpr.getSecondArg(), theExpr.getOp());
	}

	@Override
	public void visit(If theIf) {
		// Only the condition is scored; the two branches are not.
		mySelectivity = selectivity(theIf.getFirstArg());
	}

	@Override
	public void visit(Coalesce theExpr) {
		// no-op - we dont have the information we need to determine this and its
		// rare enough in a filter expression that the default seems safe
	}

	@Override
	public void visit(Exists theExists) {
	}

	@Override
	public void visit(In theExpr) {
		// Scores each list member as an equality with the tested expression and keeps the maximum.
		// For example, 0.2 and 0.05 give 0.2, and an empty list gives 0.
		double aSel = 0;
		for (Expression aProvider : theExpr.getExprList()) {
			double aValSel = comparisonSelectivity(theExpr.getExpr(), aProvider, Compare.Op.EQ);
			aSel = (aValSel > aSel) ? aValSel : aSel;
		}

		mySelectivity = aSel;
	}

	@Override
	public void visit(StringFunction theExpr) {
		if (theExpr instanceof EqualsIgnoreCase) {
			mySelectivity = comparisonSelectivity(theExpr.getArgs().get(0), theExpr.getArgs().get(1), Compare.Op.EQ);
		}
		else if (theExpr instanceof Contains || theExpr instanceof ContainsIgnoreCase
             || theExpr instanceof Regex
             || theExpr instanceof EndsWith) {
            // TODO
            // better selectivity for regex pattern, depending on the overall size
			mySelectivity = 0.01;
		}
		else if (theExpr instanceof StartsWith) {
			// TODO better selectivity using random IRI sample
			mySelectivity = 0.1;
		}
		else {
			super.visit(theExpr);
		}
	}

    @Override
    public void visit(Root theExpr) {
        theExpr.getArg().accept(this);
    }

    /**
     * Variables 1, 2 and 3 fill the unconstrained positions of the triple patterns passed to the
     * statistics.
     */
    final static QueryTerm one = Expressions.variable(1);
    final static QueryTerm two = Expressions.variable(2);
    final static QueryTerm three = Expressions.variable(3);

    /**
     * The variable's role in the query decides which triple position holds the constant. The
     * pattern count from the statistics is then divided by the index size, e.g. 50 matching
     * triples out of 1000 gives 0.05. An empty index gives 0.0 before any lookup, and missing
     * variable info gives 0.5.
     */
    private double estimateVarEqualsConstantSelectivity(int varName, long value) {
		final long estimatedSize = myReader.estimatedSize();
		final QueryTerm constValue = Expressions.constant(BooleanLiteral.TRUE, value);

		if (estimatedSize == 0) {
			return 0.0;
		}

		if (myVarInfo == null) {
			return 0.5;
		}

		TriplePatternStatistics stats = myReader.getStatistics().getTriplePatternStatistics();
		if (myVarInfo.isSubject(varName)) {
			// selectivity is given by the proportion of items with the given
			// subject value
			return stats.estimate(myReader, constValue, one, two, ID.ALL_GRAPHS)
					.value()/ (double) estimatedSize;
		}
		else if (myVarInfo.isPredicate(varName)) {
			return stats.estimate(myReader, one, constValue, two, ID.ALL_GRAPHS)
					.value() / (double) estimatedSize;
		}
		else if (myVarInfo.isObject(varName)) {
			return stats.estimate(myReader, one, two, constValue, ID.ALL_GRAPHS)
					.value() / (double) estimatedSize;
		}
		else {
			// A variable in none of the subject, predicate or object roles has its constant passed
			// as the graph argument, with all three triple positions left open.
			return stats.estimate(myReader, one, two, three, new long[] { value })
					.value() / (double) estimatedSize;
		}
	}

}
