/*
 * Translates a filter expression tree into a Calcite RexNode by visiting it bottom-up over a
 * stack. Each visit method shown pops what its operands pushed and pushes one pair: the produced
 * RexNode and a term type IRI (RR.IRI, RR.BlankNode, RR.Literal, a datatype, or null when
 * unknown). Variables are resolved through the supplied lookup to term maps, whose SQL form and
 * data type are pushed. Term types decide whether a comparison can hold and what type COALESCE and
 * IF results carry, while operator and function results are tagged as literals. translate and
 * translateWithTermType create a fresh visitor per call and return the top entry.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Lang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Str;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

public class ExprToRexNode extends BaseExpressionVisitor {
    private RelBuilderContext mRelBldCtx;
    private IntFunction<TermMap> mVarBindings;
    /**
     * Operand stack of (SQL expression, term type) pairs. The type is null when unknown, e.g. for
     * an unbound variable or an undetermined common type. Each visit leaves exactly one more entry
     * than when it started.
     */
    private Deque<Pair<RexNode, IRI>> mStack = new ArrayDeque<>();

    private ExprToRexNode(RelBuilderContext theRelBldCtx, IntFunction<TermMap> theVarBindings) {
        mRelBldCtx = theRelBldCtx;
        mVarBindings = theVarBindings;
    }

    public void visit(Compare theExpr) {
        // The second operand is visited first, so the first operand ends on top and is popped
        // first, which keeps SQL operand order. An operator missing from the map fails in
        // checkNotNull with a NullPointerException.
        theExpr.getSecondArg().accept(this);
        theExpr.getFirstArg().accept(this);

        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");
        SqlOperator aComparisonOp = Preconditions.checkNotNull(SparqlToSqlFunctionMapping.COMPARISON_OP_MAP.get(theExpr.getOp()),
                                                 "Unable to translate " + theExpr);

        Pair<RexNode, IRI> aFirstArg = mStack.pop();
        Pair<RexNode, IRI> aSecondArg = mStack.pop();
        // Example: comparing an IRI with an xsd:string literal is incompatible, so no SQL
        // comparison is built.
        if (areDataTypesCompatible(aFirstArg.second(), aSecondArg.second())) {
            pushAsLiteral(mRelBldCtx.mRelBuilder.call(aComparisonOp,
                                                      aFirstArg.first(),
                                                      aSecondArg.first()));
        } else {
            // Values of incompatible term types: the comparison is translated as false
            pushAsLiteral(mRelBldCtx.mRelBuilder.literal(false));
        }
    }

    public void visit(And theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");
        // The two pops run left to right, so and() receives the second argument first. Conjunction
        // is unaffected by the order.
        pushAsLiteral(mRelBldCtx.mRelBuilder.and(pop(), pop()));
    }

    public void visit(Or theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        Preconditions.checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");
        // As in And, the operands arrive in reverse order, which does not change a disjunction.
        pushAsLiteral(mRelBldCtx.mRelBuilder.or(pop(), pop()));
    }

    @Override public void visit(In theExpr) {
        // An empty IN list can match nothing, so it becomes FALSE.
        if (theExpr.getExprList().size() == 0) {
            pushAsLiteral(mRelBldCtx.mRelBuilder.literal(false));
            return;
        }

        // The sequential stream runs peek and map per element, so each element is pushed and
        // immediately popped before the next. The stack is back to its starting size afterwards.
        List<RexNode> aArgs = theExpr.getExprList()
                                     .stream()
                                     .peek(e -> e.accept(this))
                                     .map(unused -> pop())
                                     .collect(Collectors.toList());
        // The tested expression is visited last and stays on the stack until the branch below pops
        // it.
        theExpr.getExpr().accept(this);
        RelDataType aType = mStack.peek().first().getType();
        // XXX: use OR instead of the VALUES node for now
        final boolean useOrForNow = true;

        if (useOrForNow ||
            aArgs.stream()
                 .filter(a -> !(a instanceof RexLiteral) || !a.getType().equals(aType))
                 .findFirst()
                 .isPresent()) {
            // With useOrForNow fixed to true, this branch is taken: x IN (a, b) becomes x = a OR x
            // = b.
            RexNode lhs = pop();
            pushAsLiteral(mRelBldCtx.mRelBuilder.or(Iterables.transform(aArgs, a -> mRelBldCtx.mRelBuilder.equals(lhs, a))));
        } else {
            RelDataType aValuesType = mRelBldCtx.mRelBuilder.getTypeFactory()
                                                            .builder()
                                                            .add("VALUES", aType)
                                                            .build();
            List<List<RexLiteral>> aRexLiterals = aArgs.stream()
                                                       .map(RexLiteral.class::cast)
                                                       .map(v -> Lists.newArrayList(v))
                                                       .collect(Collectors.toList());
            mRelBldCtx.mRelBuilder.values(aRexLiterals, aValuesType);

            pushAsLiteral(RexSubQuery.in(mRelBldCtx.mRelBuilder.build(), ImmutableList.of(pop())));
        }
    }

    public void visit(Not theExpr) {
        theExpr.getArg().accept(this);
        pushAsLiteral(mRelBldCtx.mRelBuilder.not(pop()));
    }

    @Override
    public void visit(RDFTermFunction theExpr) {
        if (theExpr instanceof Str) {
            // Str keeps its argument's SQL unchanged and only retags it as a literal.
            theExpr.getArgs().iterator().next().accept(this);
            pushAsLiteral(pop());
        } else if (theExpr instanceof IRIFunction) {
            // The second argument gives the IRI value
            theExpr.getArgs().get(1).accept(this);
            // Tagging the result as RR.IRI lets later comparisons and COALESCE treat it as
            // IRI-typed.
            mStack.push(Pair.create(pop(), RR.IRI));
        } else if (theExpr instanceof Lang) {
            Expression aArg = theExpr.getArgs().get(0);
            // A constant must be a literal. Its language tag is pushed as a SQL literal, or NULL
            // when the literal has none.
            if (aArg instanceof Constant) {
                Value aLang = ((Constant) aArg).getValue().value();
                if (!(aLang instanceof Literal)) {
                    throw new IllegalArgumentException("Unable to translate expression " + theExpr);
                }
                pushAsLiteral(mRelBldCtx.mRelBuilder.literal(((Literal) aLang).lang().orElse(null)));
            } else if (aArg instanceof Variable) {
                // For a variable, the language comes from the bound term map: a column map's
                // language map if it has one, a COALESCE over a coalescing map's language fields,
                // and NULL otherwise, including an unbound variable.
                TermMap aTermMap = mVarBindings.apply(((Variable) aArg).getName());

                if (aTermMap instanceof ColumnTermMap) {
                    ColumnTermMap colTm = ((ColumnTermMap) aTermMap);
                    Optional<TermMap> lang = colTm.getLang();
                    pushAsLiteral(lang.isPresent() ? lang.get().toSql(mRelBldCtx) : mRelBldCtx.literalNull());
                } else if (aTermMap instanceof CoalescingTermMap) {
                    pushAsLiteral(mRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE,
                                                              ((CoalescingTermMap) aTermMap).languageFields()));
                } else {
                    pushAsLiteral(mRelBldCtx.literalNull());
                }
            } else {
                throw new IllegalArgumentException("Unable to translate expression " + theExpr);
            }
        } else {
            // Other RDF term functions go to the base visitor.
            super.visit(theExpr);
        }
    }

    public void visit(StringFunction theExpr) {
        // Lookup is by the concrete class. An unmapped function fails with a NullPointerException
        // carrying this message.
        SparqlToSqlFunctionMapping.CallBuilder aCallBuilder = Preconditions.checkNotNull(SparqlToSqlFunctionMapping.STRING_FUNC_MAP.get(theExpr.getClass()),
                                                                           "Unable to translate expression " + theExpr);

        // Arguments are pushed in reverse, so the first ends on top, and popping once per argument
        // restores the original order. Example: args (a, b, c) push c, b, a and pop a, b, c.
        Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

        // Lists.newArrayList consumes the lazy transform at once, so the pops happen here, one per
        // argument.
        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(),
                                                                     a -> this.pop()));
        pushAsLiteral(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    public void visit(MathFunction theExpr) {
        SparqlToSqlFunctionMapping.CallBuilder aCallBuilder = Preconditions.checkNotNull(SparqlToSqlFunctionMapping.ARITH_FUNC_MAP.get(theExpr.getClass()),
                                                                           "Unable to translate expression " + theExpr);

        // Same reverse-push, in-order-pop scheme as for string functions.
        Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(),
                                                                     a -> this.pop()));
        pushAsLiteral(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    public void visit(DateTimeFunction theExpr) {
        SparqlToSqlFunctionMapping.CallBuilder aCallBuilder = Preconditions.checkNotNull(SparqlToSqlFunctionMapping.DATETIME_FUNC_MAP.get(theExpr.getClass()),
                                                                           "Unable to translate expression " + theExpr);

        // Same argument handling as for string and math functions.
        Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

        List<RexNode> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(),
                                                                     a -> this.pop()));
        pushAsLiteral(aCallBuilder.apply(mRelBldCtx, aArgs));
    }

    public void visit(Constant theExpr) {
        Value aValue = theExpr.getValue().value();
        // The term type follows the value kind. Any other Value kind throws
        // IllegalArgumentException.
        IRI aTermType;
        if (aValue instanceof IRI) {
            aTermType = RR.IRI;
        } else if (aValue instanceof BNode) {
            aTermType = RR.BlankNode;
        } else if (aValue instanceof Literal) {
            aTermType = RR.Literal;
        } else {
            throw new IllegalArgumentException("Unsupported constant type: " + aValue.getClass().getSimpleName());
        }
        mStack.push(Pair.create(RelUtil.valueToRexLiteral(mRelBldCtx, aValue),
                                aTermType));
    }

    public void visit(Variable theVar) {
        // An unbound variable becomes SQL NULL with an unknown type, which areDataTypesCompatible
        // accepts against any type.
        TermMap aTermMap = mVarBindings.apply(theVar.getName());
        IRI aDataType = aTermMap == null ? null : aTermMap.getDataType();
        mStack.push(Pair.create(aTermMap == null ? mRelBldCtx.literalNull() : aTermMap.toSql(mRelBldCtx),
                                aDataType));
    }

    public void visit(Bound theExpr) {
        theExpr.getArg().accept(this);
        // BOUND holds exactly when the operand's SQL value is not NULL.
        pushAsLiteral(mRelBldCtx.mRelBuilder.isNotNull(pop()));
    }

    public void visit(Coalesce theExpr) {
        Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

        List<Pair<RexNode, IRI>> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(),
                                                                                a -> mStack.pop()));
        // The result type is the common type of all arguments, e.g. [IRI, IRI] gives IRI and [IRI,
        // BlankNode] gives anyURI.
        IRI aDataType = commonDataType(Lists.transform(aArgs, Pair::second));
        RexNode aRexNode = SparqlToSqlFunctionMapping.COALESCE_CALL_BUILDER.apply(mRelBldCtx,
                                                       Lists.transform(aArgs, Pair::first));
        mStack.push(Pair.create(aRexNode, aDataType));
    }

    public void visit(If theExpr) {
        Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

        List<Pair<RexNode, IRI>> aArgs = Lists.newArrayList(Iterables.transform(theExpr.getArgs(),
                                                                                a -> mStack.pop()));
        // The first argument is the condition, so only the branch types from index 1 on decide the
        // result type.
        IRI aDataType = commonDataType(Lists.transform(aArgs.subList(1, aArgs.size()), Pair::second));
        RexNode aRexNode = SparqlToSqlFunctionMapping.IF_CALL_BUILDER.apply(mRelBldCtx,
                                                 Lists.transform(aArgs, Pair::first));
        mStack.push(Pair.create(aRexNode, aDataType));
    }

    /**
     * Returns the term type shared by the list, widening any mix of IRI, blank node and anyURI to
     * xsd:anyURI. Example: [IRI, xsd:string] gives null. An empty list gives RR.IRI, because
     * allMatch is true on an empty stream.
     */
    private static IRI commonDataType(List<IRI> theDataTypes) {
        if (theDataTypes.stream().anyMatch(Objects::isNull)) {
            // Any unknown term type gives no common type
            return null;
        }
        if (theDataTypes.stream().allMatch(s -> s == RR.IRI)) {
            return RR.IRI;
        }
        if (theDataTypes.stream().allMatch(s -> s == RR.BlankNode)) {
            return RR.BlankNode;
        }
        if (theDataTypes.stream().allMatch(s -> s == RR.IRI || s == RR.BlankNode || s == Datatype.ANYURI.iri())) {
            return Datatype.ANYURI.iri();
        }
        // With no IRI-like type present, the result is a generic literal even when the datatypes
        // differ, e.g. xsd:string with xsd:integer.
        if (theDataTypes.stream().noneMatch(s -> s == RR.IRI || s == RR.BlankNode || s == Datatype.ANYURI.iri())) {
            return RR.Literal;
        }
        // XXX: Can not determine a common data type
        return null;
    }

    @Override
    protected void defaultVisit(Expression theExpr) {
        // Expressions with no specific visit abort the whole translation with
        // UnsupportedTranslation.
        throw new UnsupportedTranslation("Unable to translate expression " + theExpr);
    }

    public static RexNode translate(RelBuilderContext theRelBldCtx,
                                    Expression theExpr,
                                    IntFunction<TermMap> theVarBindings) {
        return translateWithTermType(theRelBldCtx, theExpr, theVarBindings).first();
    }

    public static Pair<RexNode, IRI> translateWithTermType(RelBuilderContext theRelBldCtx,
                                                        Expression theExpr,
                                                        IntFunction<TermMap> theVarBindings) {
        if (theExpr == null) {
            // A missing expression means no condition and translates to TRUE.
            return Pair.create(theRelBldCtx.mRelBuilder.literal(true), RR.Literal);
        }
        ExprToRexNode aVisitor = new ExprToRexNode(theRelBldCtx, theVarBindings);
        theExpr.accept(aVisitor);
        // Only the top entry is returned, and the visitor with its stack is discarded.
        return aVisitor.mStack.pop();
    }

    private RexNode pop() {
        // Drops the term type. Visits that need the type pop mStack directly.
        return mStack.pop().first();
    }

    private void pushAsLiteral(RexNode rexNode) {
        // Used for operator and function results, whose term type is always taken as a literal.
        mStack.push(Pair.create(rexNode, RR.Literal));
    }

    /**
     * Gives a literal's datatype IRI, or RR.IRI for an IRI, in the form areDataTypesCompatible
     * compares.
     */
    public static IRI valueType(Value v) {
        if (v instanceof Literal) {
            return ((Literal) v).datatypeIRI();
        }
        if (v instanceof IRI) {
            return RR.IRI;
        }
        // Any other value, e.g. a blank node, is typed as a string
        return Datatype.STRING.iri();
    }

    /**
     * Types are compared by reference, so equal types must be the same IRI instances. The IRI-like
     * types (RR.IRI, RR.BlankNode, xsd:anyURI) match only as listed, while all other types match
     * each other, and null matches anything. Example: RR.IRI against RR.BlankNode is false, and
     * xsd:int against xsd:string is true.
     */
    public static boolean areDataTypesCompatible(IRI dataType, IRI otherDataType) {
        if (dataType == null || otherDataType == null) {
            return true;
        }
        if (dataType == RR.IRI) {
            return otherDataType == RR.IRI || otherDataType == Datatype.ANYURI.iri();
        }
        if (dataType == RR.BlankNode) {
            return otherDataType == RR.BlankNode || otherDataType == Datatype.ANYURI.iri();
        }
        if (dataType == Datatype.ANYURI.iri()) {
            return otherDataType == RR.IRI || otherDataType == RR.BlankNode || otherDataType == Datatype.ANYURI.iri();
        }

        return otherDataType != RR.IRI && otherDataType != RR.BlankNode && otherDataType != Datatype.ANYURI.iri();
    }
}
