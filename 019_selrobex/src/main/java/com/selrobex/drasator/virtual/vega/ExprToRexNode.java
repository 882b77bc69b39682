package com.selrobex.drasator.virtual.vega;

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
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Graph;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Lang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Predicate;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Str;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrLang;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Subject;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.virtual.vega.SparqlToSqlFunctionMapping.CallBuilder;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.selrobex.drasator.virtual.vega.mapping.StatementTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.vocabs.RDF;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.tools.RelBuilder;

import static com.selrobex.drasator.virtual.vega.RelUtil.valueToRexLiteral;
import static com.selrobex.drasator.virtual.vega.SparqlSqlFunctionMapping.COMPARISON_OP_MAP;
import static com.selrobex.drasator.virtual.vega.SparqlToSqlFunctionMapping.COALESCE_CALL_BUILDER;
import static com.selrobex.drasator.virtual.vega.SparqlToSqlFunctionMapping.IF_CALL_BUILDER;
import static com.selrobex.drasator.virtual.vega.SparqlToSqlFunctionMapping.lookup;
import static com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.SQL_TO_XSD_TYPES;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Iterables.transform;

/**
 * A visitor for translating parsed expressions into Rex nodes.
 */
public class ExprToRexNode extends BaseExpressionVisitor {

    // special marker for no-lang literals
    public static final String NO_LANG = "_NO_LANG_";

    private final RelBuilderContext mRelBldCtx;
    private final RelBuilder mRelBuilder;

    /**
     * Maps a variable's name to its term map; a null result means the variable has no binding.
     */
    private final IntFunction<TermMap> mVarBindings;

    /**
     * Stack of translated terms on the stack
     */
    private final Deque<TranslatedValue> mStack = new ArrayDeque<>();

    private ExprToRexNode(RelBuilderContext theRelBldCtx, IntFunction<TermMap> theVarBindings) {
        mRelBldCtx = theRelBldCtx;
        mRelBuilder = theRelBldCtx.mRelBuilder;
        mVarBindings = theVarBindings;
    }

    /**
     * Translate the given arguments.  Each argument will have been visited, translated, and pushed
     * on the stack once this method call returns.
     * @param args arguments
     * @return list of arguments in the correct order, each translated and now on translation stack
     */
    private List<TranslatedValue> translateArgs(List<Expression> args) {
        // reverse the args to maintain the correct order
        Lists.reverse(args).forEach(a -> a.accept(this));
        // Args were visited last to first, so the first arg is on top of the stack.
        // Lists.newArrayList iterates the lazy transform in order, and each element pops exactly
        // one entry, so the result lines up with args.
        return Lists.newArrayList(transform(args, arg -> popTranslationResult()));
    }

    /**
     * Translate the given arguments, returning their Rex values
     * @param args arguments
     * @return list of arguments in the correct order, each translated and now on translation stack
     */
    private List<RexNode> translateArgsToValues(List<Expression> args) {
        // reverse the args to maintain the correct order
        Lists.reverse(args).forEach(a -> a.accept(this));
        // Same pop order as translateArgs, keeping only the value nodes; each arg must push
        // exactly one entry or the pairing shifts.
        return Lists.newArrayList(transform(args, arg -> popValueNode()));
    }

    @Override
    public void visit(Compare theExpr) {
        // push the arguments on the stack reversed to keep the original order
        theExpr.getSecondArg().accept(this);
        // The second arg is pushed first so the first arg ends on top and comes off first below.
        theExpr.getFirstArg().accept(this);

        // This checks only the depth; entries below the two operands belong to enclosing
        // expressions and are left alone.
        checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");

        SqlOperator comparisonOp = checkNotNull(COMPARISON_OP_MAP.get(theExpr.getOp()),
                                                    "Unable to translate " + theExpr);
        final TranslatedValue firstArg = popTranslationResult();
        final TranslatedValue secondArg = popTranslationResult();
        // only compare values whose datatypes are compatible
        if (areDataTypesCompatible(firstArg.getDataType(), secondArg.getDataType())) {
            RexNode valueEq = mRelBuilder.call(SqlStdOperatorTable.EQUALS, firstArg.getValue(), secondArg.getValue());
            // When the values are equal, the CASE below lets the lang or type comparison decide;
            // otherwise the plain value comparison decides. So "a"@en and "a"@fr compare by their
            // lang tags, not just by "a".
            RexNode valueCompare = mRelBuilder.call(comparisonOp, firstArg.getValue(), secondArg.getValue());
            //
            // add on the appropriate string datatype/lang checks
            //
            if (null == firstArg.getDataType() || null == secondArg.getDataType()) {
                // no easy mapping for languages
                pushAsLiteral(valueCompare);
            } else if (firstArg.getLang().isPresent()) {
                if (secondArg.getLang().isPresent()) {
                    // lang vs lang
                    RexNode langCompare =
                            mRelBuilder.call(comparisonOp, firstArg.getLang().get(), secondArg.getLang().get());
                    // Both sides carry a lang node, so equal values are ordered by their lang
                    // tags.
                    pushAsLiteral(
                            mRelBuilder.call(SqlStdOperatorTable.CASE, valueEq, langCompare, valueCompare));
                } else {
                    // lang string vs type string
                    RexNode secondDataType = getDataTypeStringAsRexNode(secondArg);
                    // Equal values of different kinds are ordered by comparing the rdf:langString
                    // IRI text with the other side's datatype text.
                    RexNode typeCompare = mRelBuilder.call(comparisonOp, mRelBldCtx.literal(RDF.LANG_STRING.toString()),
                                                           secondDataType);
                    pushAsLiteral(
                            mRelBuilder.call(SqlStdOperatorTable.CASE, valueEq, typeCompare, valueCompare));
                }
            } else if (secondArg.getLang().isPresent()) {
                // type string vs lang string
                RexNode firstDataType = getDataTypeStringAsRexNode(firstArg);
                RexNode typeCompare = mRelBuilder.call(comparisonOp, firstDataType,
                                                       mRelBldCtx.literal(RDF.LANG_STRING.toString()));
                pushAsLiteral(
                        mRelBuilder.call(SqlStdOperatorTable.CASE, valueEq, typeCompare, valueCompare));
            } else {
                pushAsLiteral(valueCompare);
            }
        } else {
            // incompatible datatypes never compare
            pushAsLiteral(mRelBuilder.literal(false));
        }
    }

    RexNode getDataTypeStringAsRexNode(TranslatedValue arg) {

        // RR.Literal marks a literal whose type comes from its SQL column, so the xsd type is
        // derived from the SQL type name unless a lang is present.
        if (arg.getDataType().equals(RR.Literal)) {
            // this must be an "auto" literal which could include lang strings
            if (arg.getLang().isPresent()) {
                return mRelBldCtx.literal(RDF.LANG_STRING.toString());
            } else {
                // get the xsd data type from the sql type
                return mRelBldCtx.literal(SQL_TO_XSD_TYPES.get(arg.getValue().getType().getSqlTypeName()).toString());
            }
        } else {
            return mRelBldCtx.literal(arg.getDataType().toString());
        }
    }

    @Override
    public void visit(And theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");
        // The second operand is popped first, which changes the operand order in the AND; AND is
        // commutative, so the result is the same.
        pushAsLiteral(mRelBuilder.and(mRelBldCtx.ensureBoolean(popValueNode()), mRelBldCtx.ensureBoolean(popValueNode())));
    }

    @Override
    public void visit(Or theExpr) {
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        checkState(mStack.size() >= 2, "Stack size must be >= 2 for binary operator");
        // As with AND, the operands come off in reverse order, which OR does not mind.
        pushAsLiteral(mRelBuilder.or(mRelBldCtx.ensureBoolean(popValueNode()), mRelBldCtx.ensureBoolean(popValueNode())));
    }

    @Override
    public void visit(In theExpr) {
        // An empty IN list never matches, so the result is the constant false.
        if (theExpr.getExprList().size() == 0) {
            pushAsLiteral(mRelBuilder.literal(false));
            return;
        }

        //TODO: handle typed literals appropriately..

        // push each item on the stack and then get the value from the stack
        List<RexNode> args = theExpr.getExprList().stream()
                                    .peek(e -> e.accept(this))
                                    .map(unused -> popValueNode())
                                    .collect(Collectors.toList());

        // push the term for which we are looking into the set
        theExpr.getExpr().accept(this);

        // The term pushed just above stays on the stack here; it is only popped when the
        // comparison is built.
        RelDataType type = mStack.peek().getValue().getType(); // peek because 'in' leaves term on the stack
        boolean useOrForNow = true; // never take the RexSubQuery.IN path... for now...
        if (!useOrForNow &&
            !args.stream()
                 .filter(a -> !(a instanceof RexLiteral) || !a.getType().equals(type))
                 .findFirst()
                 .isPresent()) {

            // True IN if all args are literals of the same type as the term we are looking for in the list
            RelDataType valuesType = mRelBuilder.getTypeFactory().builder().add("VALUES", type).build();

            List<List<RexLiteral>> rexLiterals =
                    args.stream()
                        .map(RexLiteral.class::cast)
                        .map(literal -> Lists.newArrayList(literal))
                        .collect(Collectors.toList());

            mRelBuilder.values(rexLiterals, valuesType);
            pushAsLiteral(RexSubQuery.in(mRelBuilder.build(), ImmutableList.of(popValueNode())));
        } else {
            // Pops the term that was left on the stack by the peek above.
            RexNode lhs = popValueNode();
            // Or of equals
            pushAsLiteral(mRelBuilder.or(transform(args, a -> mRelBuilder.equals(lhs, a))));
        }
    }

    @Override
    public void visit(Not theExpr) {
        theExpr.getArg().accept(this);

        pushAsLiteral(mRelBuilder.not(mRelBldCtx.ensureBoolean(popValueNode())));
    }

    @Override
    public void visit(RDFTermFunction theExpr) {

        // Only the first argument is used.
        if (theExpr instanceof Str) {
            theExpr.getArgs().iterator().next().accept(this);
            // cast to string as necessary since any IRIs and such would get cast to Varchar and all
            // the same
            RexNode expr = popValueNode();
            // Non-character values are cast to VARCHAR, so STR() always yields a character-typed
            // node.
            if (expr.getType().getSqlTypeName().getFamily() != SqlTypeFamily.CHARACTER) {
                expr = mRelBldCtx.castVarchar(expr);
            }
            pushAsLiteral(expr);

        } else if (theExpr instanceof IRIFunction) {
            // the value is the second argument
            theExpr.getArgs().get(1).accept(this);

            pushAsIri(popValueNode());
        } else if (theExpr instanceof StrLang) {
            checkArgument(theExpr.getArgs().size() == 2, "StrLang must have two arguments");
            // Visiting in reverse leaves the value above the lang. Java evaluates the two
            // popValueNode() arguments left to right, so the first pop is the value and the second
            // is the lang.
            Lists.reverse(theExpr.getArgs()).forEach(a -> a.accept(this));

            pushAsLangString(popValueNode(), popValueNode());
        } else if (theExpr instanceof Lang) {
            // LangTranslator returns a finished TranslatedValue, so it is pushed as is.
            mStack.push(translateLang(theExpr.getArgs().get(0)));
        } else if (theExpr instanceof Subject) {
            // the arg should be something from which defined a statement
            handleStatementComponentFunction(((Subject) theExpr).getArg(), StatementTermMap::getSubjectTermMap);
        } else if (theExpr instanceof Predicate) {
            handleStatementComponentFunction(((Predicate) theExpr).getArg(), StatementTermMap::getPredicateTermMap);
        } else if (theExpr instanceof com.selrobex.drasator.plan.filter.functions.rdfterm.Object) {
            handleStatementComponentFunction(((com.selrobex.drasator.plan.filter.functions.rdfterm.Object) theExpr).getArg(),
                                         StatementTermMap::getObjectTermMap);
        } else if (theExpr instanceof IsStatement) {
            Expression arg = ((IsStatement) theExpr).getArg();
            Optional<TermMap> varBinding = termMapForVariable(arg);
            // the arg should be something from which define the term type of statement
            if (varBinding.isPresent()) {
                TermMap tm = varBinding.get();
                // Only a variable bound to a statement term map is known to be a statement; any
                // other binding cannot be decided and fails the translation.
                if (tm.getType() == StatementTermMap.TermMapType.STATEMENT) {
                    // it's a statement term map
                    pushAsLiteral(mRelBuilder.literal(true));
                } else {
                    throw new UnsupportedTranslation("Cannot determine statement in translation");
                }
            } else {
                // An unbound variable or any other non-constant expression cannot be decided and
                // throws below.
                if (arg instanceof Constant) {
                    // a constant is a statement only if it holds a Statement value
                    ValueOrError valOrErr = ((Constant) arg).getValue();
                    // An error constant, or any value that is not a Statement, gives false.
                    if (valOrErr.isError() || !(valOrErr.value() instanceof Statement)) {
                        pushAsLiteral(mRelBuilder.literal(false));
                    } else {
                        pushAsLiteral(mRelBuilder.literal(true));
                    }
                } else {
                    throw new UnsupportedTranslation("Cannot compute IsStatement() from " + arg);
                }
            }
        } else if (theExpr instanceof Graph) {
            // the arg should be something from which define the term type of statement
            Expression arg = ((Graph) theExpr).getArg();
            Optional<TermMap> varBinding = termMapForVariable(arg);
            if (varBinding.isPresent()) {
                TermMap tm = varBinding.get();
                if (tm.getType() == StatementTermMap.TermMapType.STATEMENT) {
                    // it's a statement term map
                    StatementTermMap stmtTm = (StatementTermMap)tm;

                    // If all the terms are bound then we have an answer
                    translateAndPush(stmtTm.getSubjectTermMap());
                    // Each component is pushed and popped straight away, so the stack depth is
                    // unchanged after these three steps.
                    TranslatedValue translatedSubject = popTranslationResult();
                    translateAndPush(stmtTm.getPredicateTermMap());
                    TranslatedValue translatedPredicate = popTranslationResult();
                    translateAndPush(stmtTm.getObjectTermMap());
                    TranslatedValue translatedObject = popTranslationResult();

                    // The GRAPH value is the virtual graph name as an IRI when subject, predicate
                    // and object are all non-null at runtime, and SQL null otherwise.
                    if (translatedSubject.isBound() && translatedPredicate.isBound() && translatedObject.isBound()) {
                        final RexNode allBound = mRelBuilder.and(mRelBuilder.isNotNull(translatedSubject.valueNode),
                                                           mRelBuilder.isNotNull(translatedPredicate.valueNode),
                                                           mRelBuilder.isNotNull(translatedObject.valueNode));
                        pushAsIri(mRelBuilder.call(SqlStdOperatorTable.CASE, allBound,
                            mRelBuilder.literal(Value.lex(mRelBldCtx.getVgName())), mRelBldCtx.literalNull()));
                    }
                } else {
                    throw new UnsupportedTranslation("Cannot determine statement in translation");
                }
            } else {
                throw new UnsupportedTranslation("Cannot compute GRAPH() from " + arg);
            }
        } else if (theExpr instanceof GetStatement) {
            throw new UnsupportedTranslation("Cannot translate GetStatement()");
        } else {
            super.visit(theExpr);
        }
    }

    /**
     * Pushes the translated term map for one component of a statement-typed variable. A variable
     * bound to any other kind of term map, or an arg that is not a bound variable, throws.
     */
    private void handleStatementComponentFunction(Expression arg,
                                                  Function<StatementTermMap,TermMap> componentExtractor) {
        Optional<TermMap> varBinding = termMapForVariable(arg);
        if (varBinding.isPresent()) {
            TermMap tm = varBinding.get();
            if (tm.getType() == StatementTermMap.TermMapType.STATEMENT) {
                // it's a statement term map
                StatementTermMap stmtTm = (StatementTermMap)tm;
                TermMap component = componentExtractor.apply(stmtTm);
                translateAndPush(component);
            } else {
                throw new UnsupportedTranslation("Cannot determine statement in translation");
            }
        } else {
            // TODO: handle constant Statement values (aka don't translate this expression)
            throw new UnsupportedTranslation("Unhandled");
        }
    }

    /**
     * Use the {@link #mVarBindings} to find the term map bound to the expression if it is a variable
     * @param e expression
     * @return variable binding if this expression is a bound variable
     */
    private Optional<TermMap> termMapForVariable(Expression e) {
        if (e instanceof Variable) {
            // A null binding means the variable is unbound, which becomes an empty Optional.
            return Optional.ofNullable(mVarBindings.apply(((Variable) e).getName()));
        }

        return Optional.empty();
    }

    TranslatedValue translateLang(Expression expression) {
        return new LangTranslator(this, mVarBindings, mRelBldCtx).translate(expression);
    }

    @Override
    public void visit(StringFunction theExpr) {
        if (theExpr instanceof Concat) {
            // Concat is built by ConcatTranslator, which returns its own TranslatedValue instead
            // of going through the function lookup.
            mStack.push(new ConcatTranslator(this, mVarBindings, mRelBldCtx).translate(theExpr.getArgs()));
        } else {
            // The SQL call is chosen by the expression's class; its args are translated in their
            // original order.
            CallBuilder callBuilder = lookup(theExpr.getClass());
            List<RexNode> args = translateArgsToValues(theExpr.getArgs());

            pushAsLiteral(callBuilder.apply(mRelBldCtx, args));
        }
    }

    @Override
    public void visit(MathFunction theExpr) {
        CallBuilder callBuilder = lookup(theExpr.getClass());

        List<Expression> args = theExpr.getArgs();
        pushAsLiteral(callBuilder.apply(mRelBldCtx, translateArgsToValues(args)));
    }

    @Override
    public void visit(DateTimeFunction theExpr) {
        CallBuilder callBuilder = lookup(theExpr.getClass());

        List<RexNode> args = translateArgsToValues(theExpr.getArgs());
        pushAsLiteral(callBuilder.apply(mRelBldCtx, args));
    }

    @Override
    public void visit(Constant theExpr) {
        Value value = theExpr.getValue().value();
        RexNode rexNode = valueToRexLiteral(mRelBldCtx, value);

        // TODO: make this use a common Value to RexNode that works for values in the mappings as well
        if (value instanceof IRI) {
            pushAsIri(rexNode);
        } else if (value instanceof BNode) {
            pushAsBNode(rexNode);
        } else if (value instanceof LanguageLiteral && ((LanguageLiteral) value).lang().isPresent()) {
            RexNode lang = mRelBldCtx.literal(((LanguageLiteral) value).lang().get());
            pushAsLangString(rexNode, lang);
        } else if (value instanceof Literal /*implies no lang*/) {
            pushAsLiteral(rexNode);
        } else {
            throw new IllegalArgumentException("Invalid constant type: " + value.getClass().getSimpleName());
        }
    }

    @Override
    public void visit(Variable theVar) {
        Optional<TermMap> varBinding = termMapForVariable(theVar);
        if (varBinding.isPresent()) {
            TermMap tm = varBinding.get();
            translateAndPush(tm);
        } else {
            // An unbound variable still pushes one entry, so callers popping a fixed number of
            // values stay balanced.
            pushUnbound();
        }
    }

    private void translateAndPush(TermMap termMap) {
        IRI dataType = termMap.getDataType();
        //
        // put a value node and data type on the translation stack
        //
        if (dataType == null) {
            // the type is only known at runtime, so carry the translated lang along
            mStack.push(new LangTranslator(this, mVarBindings, mRelBldCtx).translate(termMap));
            // toSql is evaluated before popValueNode, and the pop takes the lang pushed on the
            // line above.
            pushAsVarType(termMap.toSql(mRelBldCtx), popValueNode());
        } else if (dataType.equals(RDF.LANG_STRING)) {
            mStack.push(new LangTranslator(this, mVarBindings, mRelBldCtx).translate(termMap));
            // the popped node is the translated lang of the term map
            pushAsLangString(termMap.toSql(mRelBldCtx), popValueNode());
        } else {
            // otherwise we know
            pushWithDataType(termMap.toSql(mRelBldCtx), dataType);
        }
    }

    @Override
    public void visit(Bound theExpr) {
        theExpr.getArg().accept(this);
        TranslatedValue translatedValue = popTranslationResult();
        // An unbound variable is BOUND-false at translation time; a bound one is checked at
        // runtime with IS NOT NULL.
        pushAsLiteral(translatedValue.isBound() ?
                        mRelBuilder.isNotNull(translatedValue.valueNode) : mRelBuilder.literal(false));
    }

    @Override
    public void visit(Coalesce theExpr) {
        List<TranslatedValue> args = translateArgs(theExpr.getArgs());
        IRI dataType = commonDataType(Lists.transform(args, TranslatedValue::getDataType));
        RexNode rexNode = COALESCE_CALL_BUILDER.apply(mRelBldCtx, Lists.transform(args, TranslatedValue::getValue));
        pushWithDataType(rexNode, dataType);
    }

    @Override
    public void visit(If theExpr) {
        List<TranslatedValue> args = translateArgs(theExpr.getArgs());
        // ensure the predicate is boolean
        args.set(0, new TranslatedValue(mRelBldCtx.ensureBoolean(args.get(0).getValue()),
                                        args.get(0).getDataType(),
                                        Optional.empty()));
        // The condition at index 0 is left out, so only the two branches decide the result type.
        IRI dataType = commonDataType(Lists.transform(args.subList(1, args.size()), TranslatedValue::getDataType));
        RexNode rexNode = IF_CALL_BUILDER.apply(mRelBldCtx, Lists.transform(args, TranslatedValue::getValue));
        pushWithDataType(rexNode, dataType);
    }

    /**
     * Rules, checked in order: any null gives null; all IRI gives IRI; all blank node gives
     * BlankNode; only IRI, blank node and AnyUri gives AnyUri; no resource types gives Literal;
     * anything else gives null. E.g. [IRI, BlankNode] gives AnyUri, [xsd:int, xsd:string] gives
     * Literal, [IRI, xsd:string] gives null. An empty list matches the all-IRI check and gives
     * RR.IRI.
     */
    private static IRI commonDataType(List<IRI> /* TODO: Nullable */ theDataTypes) {
        if (theDataTypes.stream().anyMatch(Objects::isNull)) {
            // If any are null (i.e., some auto type) then "autoize"
            return null;
        } else if (theDataTypes.stream().allMatch(s -> s.equals(RR.IRI))) {
            return RR.IRI;
        } else if (theDataTypes.stream().allMatch(s -> s.equals(RR.BlankNode))) {
            return RR.BlankNode;
        } else if (theDataTypes.stream().allMatch(s -> s.equals(RR.IRI) || s.equals(RR.BlankNode) || s.equals(RR.AnyUri))) {
            // All IRI or blank node means AnyUri
            return RR.AnyUri;
        } else if (theDataTypes.stream().noneMatch(s -> s.equals(RR.IRI) || s.equals(RR.BlankNode) || s.equals(RR.AnyUri))) {
            // otherwise, realize as literals and rely on SQL machinery to work out types, we'll ignore lang string
            return RR.Literal;
        }

        // Else, possibly mixed value types (e.g., coalesce(iri, literal))
        return null;
    }

    @Override
    protected void defaultVisit(Expression theExpr) {
        throw new UnsupportedTranslation("Unable to translate expression");
    }

    public static RexNode translate(RelBuilderContext theRelBldCtx, Expression theExpr, IntFunction<TermMap> theVarBindings) {
        return translateWithTermType(theRelBldCtx, theExpr, theVarBindings).getValue();
    }

    public static TranslatedValue translateWithTermType(RelBuilderContext theRelBldCtx,
                                               Expression theExpr,
                                               IntFunction<TermMap> theVarBindings) {
        // A null expression stands for "no filter" and becomes the literal true.
        if (null == theExpr) {
            // no expression translates to true
            return new TranslatedValue(theRelBldCtx.mRelBuilder.literal(true), RR.Literal, Optional.empty());
        } else {
            ExprToRexNode visitor = new ExprToRexNode(theRelBldCtx, theVarBindings);
            theExpr.accept(visitor);
            // The top of the stack is the result for the whole expression.
            return visitor.popTranslationResult();
        }
    }

    public TranslatedValue popTranslationResult() {
        return mStack.pop();
    }

    private RexNode popValueNode() {
        return popTranslationResult().valueNode;
    }

    TranslatedValue newUnboundValue() {
        // TODO: maybe only put the lang node when we need it... might not matter
        return new TranslatedValue(mRelBldCtx.literalNull(), null, Optional.of(mRelBldCtx.literalNull()), false);
    }

    private void pushUnbound() {
        mStack.push(newUnboundValue());
    }

    void pushAsIri(RexNode iri) {
        mStack.push(new TranslatedValue(iri, RR.IRI, Optional.empty()));
    }

    void pushAsBNode(RexNode bNode) {
        mStack.push(new TranslatedValue(bNode, RR.BlankNode, Optional.empty()));
    }

    private void pushAsLiteral(RexNode value) {
        mStack.push(newLiteralTranslatedValue(value));
    }

    TranslatedValue newLiteralTranslatedValue(RexNode value) {
        // An empty string literal is rejected when the dialect treats '' as null, because the two
        // would read the same.
        if (!mRelBldCtx.getDialect().supportsEmptyStrings() && value instanceof RexLiteral &&
            "".equals(((RexLiteral) value).getValue2())) {
            throw new UnsupportedTranslation("Dialect cannot distinguish empty strings from null");
        }
        return new TranslatedValue(value, RR.Literal, Optional.empty());
    }

    private void pushAsLangString(RexNode value, RexNode lang) {
        mStack.push(newLangStringTranslatedValue(value, lang));
    }

    TranslatedValue newLangStringTranslatedValue(RexNode value, RexNode lang) {
        return new TranslatedValue(value, RDF.LANG_STRING, Optional.of(lang));
    }

    private void pushAsVarType(RexNode value, RexNode lang) {
        mStack.push(new TranslatedValue(value, null, Optional.of(lang)));
    }

    private void pushWithDataType(RexNode value, IRI dataType) {
        mStack.push(new TranslatedValue(value, dataType, Optional.empty()));
    }

    /** Determine the value type for the given RDF value */
    public static IRI valueType(Value v) {
        // Anything that is neither a Literal nor an IRI is treated as a blank node and typed
        // xsd:string.
        if (v instanceof Literal) {
            return ((Literal) v).datatypeIRI();
        } else if (v instanceof IRI) {
            return RR.IRI;
        } else /* BNode */ {

            return Datatype.STRING.iri();
        }
    }

    /**
     * For doing datatype compatibility checks in comparisons.
     *
     * TODO: improve support for languages so that we can do more checks, e.g., xsd:string vs
     * rdf:langString
     */
    public static boolean areDataTypesCompatible(IRI dataType, IRI otherDataType) {
        // A datatype only known at runtime may match anything, so the check is deferred to SQL.
        if (null == dataType || null == otherDataType) {
            return true;
        }else if (dataType.equals(RR.IRI)) {
            // IRIs compare with IRIs and AnyUri only, e.g. IRI vs xsd:string is incompatible.
            return otherDataType.equals(RR.IRI) || otherDataType.equals(RR.AnyUri);
        } else if (dataType.equals(RR.BlankNode)) {
            return otherDataType.equals(RR.BlankNode) || otherDataType.equals(RR.AnyUri);
        } else if (dataType.equals(RR.AnyUri)) {
            // AnyUri covers both IRIs and blank nodes, so it is compatible with any resource
            // datatype.
            return isResourceDatatype(otherDataType);
        } else /*either literal string or otherRdfType*/ {
            // A literal type is compatible with any non-resource type, including rdf:langString
            // and RR.Literal.
            return !isResourceDatatype(otherDataType);
        }
    }

    static boolean isResourceDatatype(IRI dataType) {
        return RR.IRI.equals(dataType) || RR.BlankNode.equals(dataType) || RR.AnyUri.equals(dataType);
    }

    /**
     * A Rex expression representing a value node, its data type or its language (or both).
     *
     * These are used as intermediates on the translation stack and frame which comprises the
     * translation results.
     *
     */
    public static class TranslatedValue
    {

        private final RexNode valueNode;

        private final IRI dataType;

        /**
         * Present for language strings, runtime-typed values and unbound values; empty for IRIs,
         * blank nodes and fixed-type literals.
         */
        private final Optional<RexNode> langNode;

        /**
         * False only for values from unbound variables; their value node is a SQL null.
         */
        private final boolean bound;

        private TranslatedValue(RexNode valueNode, IRI dataType, Optional<RexNode> langNode) {
            this(valueNode, dataType, langNode, true);
        }

        private TranslatedValue(RexNode valueNode, IRI dataType, Optional<RexNode> langNode, boolean bound) {
            this.valueNode = valueNode;
            this.dataType = dataType;
            this.langNode = langNode;
            this.bound = bound;
        }

        public RexNode getValue() {
            return valueNode;
        }

        public IRI getDataType() {
            return dataType;
        }

        public Optional<RexNode> getLang() {
            return langNode;
        }

        public boolean isBound() {
            return bound;
        }


        @Override
        public String toString() {
            // Shows value@lang when a lang node exists, value^^datatype otherwise, and UNDEF for
            // unbound values.
            return bound ? langNode
                            .map(rexNode -> valueNode.toString() + "@" + rexNode.toString())
                            .orElseGet(() -> valueNode.toString() + "^^" + dataType) : "UNDEF";
        }
    }

}
