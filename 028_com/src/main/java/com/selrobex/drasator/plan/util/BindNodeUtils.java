/*
 * Works out which variables a bind node guarantees to be bound: those its input guarantees, plus
 * each binding whose expression cannot raise a runtime error. couldRaiseError walks an expression
 * with a visitor that writes its verdict into one shared MutableBoolean, which each parent reads
 * after visiting its arguments. The check errs on the side of caution: an expression kind without
 * a specific rule counts as possibly failing if it has arguments. Bindings accepted earlier in the
 * same bind are recorded with a coarse type, so later bindings may rely on them being bound and,
 * for IRI or blank node types, on their kind.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.ReturnsIRI;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class BindNodeUtils {

	/**
	 * Coarse kind of a variable bound earlier in the same bind, used by isResource and isIRI.
	 */
	enum VarType {
		IRI, BNODE, GENERAL
	}

	public static ImmutableSet<Integer> getAssuredVars(PlanNode arg, Map<Integer, Expression> bindings) {
		ImmutableSet.Builder<Integer> varBuilder = ImmutableSet.builder();
		// The type map is only needed when there are several bindings; with one binding the
		// immutable empty map is used, which is why put is guarded below.
		Map<Integer, VarType> assuredInBind = bindings.size() > 1
		                                      ? Maps.newHashMap()
		                                      : Collections.emptyMap();
		varBuilder.addAll(arg.getAssuredVars());
		// A binding can rely only on entries accepted before it in map iteration order. Example:
		// with ?a = <iri> followed by ?b = ?a, ?a is recorded as IRI, so the Variable visit finds
		// ?a assured and ?b is accepted too.
		for (Map.Entry<Integer, Expression> entry : bindings.entrySet()) {
			if (!couldRaiseError(entry.getValue(), arg, assuredInBind)) {
				varBuilder.add(entry.getKey());
				if (bindings.size() > 1) {
					assuredInBind.put(entry.getKey(), typeOf(entry.getValue()));
				}
			}
		}
		return varBuilder.build();
	}

	/**
	 * Constants are typed by their value and other expressions by marker interfaces. Any other
	 * expression, such as a literal constant or STR(?x), is GENERAL.
	 */
	private static VarType typeOf(Expression expr) {
		if (expr instanceof Constant) {
			Value val = ((Constant) expr).getValue().value();
			if (val instanceof IRI) {
				return VarType.IRI;
			} else if (val instanceof BNode) {
				return VarType.BNODE;
			}
		} else {
			if (expr instanceof ReturnsIRI) {
				return VarType.IRI;
			} else if (expr instanceof BNodeFunction) {
				return VarType.BNODE;
			}
		}
		return VarType.GENERAL;
	}

	/**
	 * Returns true if there is a chance that a runtime error will be encountered.
	 */
	public static boolean couldRaiseError(Expression expr, PlanNode node, Map<Integer, VarType> varTypes) {
		// Variables count as bound if the input node assures them or an earlier binding in this
		// bind was accepted. The union is skipped when there are no earlier bindings.
		final Set<Integer> assuredVars = varTypes.isEmpty() ? node.getAssuredVars()
		                                                    : Sets.union(node.getAssuredVars(),
		                                                                 varTypes.keySet());

		final MutableBoolean result = new MutableBoolean(false);
		expr.accept(new BaseExpressionVisitor() {
			@Override
			protected void visitWithArgs(Expression expr) {
				if (!expr.getArgs().isEmpty()) {
					result.setValue(true);
				}
			}

			// Fails only if some argument can fail; scanning stops at the first such argument, and
			// no arguments means no error.
			private void onlyIfArgRaisesError(Expression expr) {
				result.setValue(false);
				for (Expression arg : expr.getArgs()) {
					arg.accept(this);
					if (result.isTrue()) {
						break;
					}
				}
			}

			@Override
			public void visit(ErrorExpression err) {
				result.setValue(true);
			}

			@Override
			public void visit(Variable exprVar) {
				// Reading a variable that may be unbound is treated as a possible error.
				result.setValue(!assuredVars.contains(exprVar.getName()));
			}

			@Override
			public void visit(Coalesce coalesce) {
				// COALESCE fails only if every argument can fail: the first safe argument ends the
				// scan with false, and an empty argument list ends with true.
				result.setValue(false);
				for (Expression arg : coalesce.getArgs()) {
					arg.accept(this);
					if (result.isFalse()) {
						result.setValue(false);
						return;
					}
				}
				result.setValue(true);
			}

			@Override
			public void visit(If ifExpr) {
				onlyIfArgRaisesError(ifExpr);
			}

			@Override
			public void visit(In theExpr) {
				onlyIfArgRaisesError(theExpr);
			}

			@Override
			public void visit(HashFunction hashFunc) {
				// Hash functions that are also string functions get the stricter string check
				// instead of the fallback.
				if (hashFunc instanceof StringFunction) {
					visit((StringFunction) hashFunc);
				} else {
					super.visit(hashFunc);
				}
			}

			@Override
			public void visit(StringFunction strFunction) {
				// Each argument must be string-typed per isString and itself error-free. For
				// example, STRLEN("abc") passes, but STRLEN(?x) fails, because a variable is never
				// string-typed here.
				result.setValue(false);
				for (Expression arg : strFunction.getArgs()) {
					if (!BindNodeUtils.isString(arg)) {
						result.setValue(true);
						return;
					}
					arg.accept(this);
					if (result.isTrue()) {
						result.setValue(true);
						return;
					}
				}
			}

			// Like the string check, but an argument that is known to be an IRI is accepted too.
			private void visitIRIFunction(IRIFunction iriFunc) {
				result.setValue(false);
				for (Expression arg : iriFunc.getArgs()) {
					if (!BindNodeUtils.isString(arg) && !isIRI(arg)) {
						result.setValue(true);
						return;
					}
					arg.accept(this);
					if (result.isTrue()) {
						result.setValue(true);
						return;
					}
				}
			}

			@Override
			public void visit(RDFTermFunction theExpr) {
				// IRI functions check their argument types. Other term functions that report they
				// cannot fail are judged by their arguments, and the rest fall back to
				// visitWithArgs.
				if (theExpr instanceof IRIFunction) {
					visitIRIFunction((IRIFunction) theExpr);
				} else if (!theExpr.couldRaiseError()) {
					onlyIfArgRaisesError(theExpr);
				} else {
					visitWithArgs(theExpr);
				}
			}

			@Override
			public void visit(GetStatement theGetStatement) {
				result.setValue(false);

				// At least three arguments are read. The subject must be a resource, the predicate
				// an IRI, and the object only error-free. A context, if given, must be error-free
				// and a resource.
				List<Expression> args = theGetStatement.getArgs();

				Expression subj = args.get(0);
				Expression predicate = args.get(1);
				Expression object = args.get(2);
				Expression context = args.size() > 3
				                     ? args.get(3)
				                     : null;

				subj.accept(this);
				if (result.isTrue()) {
					return;
				}

				if (!isResource(subj)) {
					result.setTrue();
					return;
				}

				predicate.accept(this);
				if (result.isTrue()) {
					return;
				}

				if (!isIRI(predicate)) {
					result.setTrue();
					return;
				}

				object.accept(this);
				if (result.isTrue()) {
					return;
				}

				if (context != null) {
					context.accept(this);
					if (result.isFalse()) {
						result.setValue(!isResource(context));
					}
				}
			}

			private boolean isResource(Expression expr) {
				// A variable counts as a resource if an earlier binding typed it IRI or blank
				// node, or if it occurs in a subject, predicate or context position of the input
				// node.
				if (expr instanceof Variable) {
					int name = ((Variable) expr).getName();
					VarType type = varTypes.get(name);
					return type == VarType.IRI || type == VarType.BNODE
					       || node.getSubjectVars().contains(name) || node.getPredicateVars().contains(name)
					       || node.getContextVars().contains(name);
				} else {
					return expr instanceof BNodeFunction || expr instanceof ReturnsIRI
					       || (expr instanceof Constant && ((Constant) expr).getValue().value() instanceof Resource);
				}
			}

			private boolean isIRI(Expression expr) {
				if (expr instanceof Variable) {
					int name = ((Variable) expr).getName();
					VarType type = varTypes.get(name);
					// Stricter than isResource: among input-node positions, only predicate
					// variables are known to be IRIs.
					return type == VarType.IRI || node.getPredicateVars().contains(name);
				} else {
					return expr instanceof ReturnsIRI
					       || (expr instanceof Constant && ((Constant) expr).getValue().value() instanceof IRI);
				}
			}

			@Override
			public void visit(DateTimeFunction theExpr) {
				visitWithArgs(theExpr);
			}

			@Override
			public void visit(MathFunction theExpr) {
				visitWithArgs(theExpr);
			}

			@Override
			public void visit(Compare theExpr) {
				// Only equality and inequality are judged by their arguments; other comparisons
				// with arguments count as possibly failing.
				switch (theExpr.getOp()) {
					case EQ:
					case NE:
						onlyIfArgRaisesError(theExpr);
						break;
					default:
						visitWithArgs(theExpr);
						break;
				}
			}

			@Override
			public void visit(Exists theExpr) {
				// EXISTS, constants, sameTerm, bound and the internal id function never raise an
				// error themselves.
				result.setValue(false);
			}

			@Override
			public void visit(Constant theExpr) {
				result.setValue(false);
			}

			@Override
			public void visit(SameTerm theExpr) {
				result.setValue(false);
			}

			@Override
			public void visit(Bound theExpr) {
				result.setValue(false);
			}

			@Override
			public void visit(Id theId) {
				result.setValue(false);
			}
		});

		return result.isTrue();
	}

	private static boolean isString(Expression expr) {
		// Constants count only when they hold a literal that EvalUtil treats as a string; other
		// expressions count through the ReturnsString marker.
		if (expr instanceof Constant) {
			Value value = ((Constant) expr).getValue().value();
			return value instanceof Literal && EvalUtil.isStringLiteral((Literal) value);
		} else {
			return expr instanceof ReturnsString;
		}
	}
}
