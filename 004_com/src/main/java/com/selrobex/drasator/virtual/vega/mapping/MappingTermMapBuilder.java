/*
 * Turns a query term into a primitive term map. Variables bound to a template function become
 * template term maps, variables bound to a cast become typed column term maps, and other variables
 * become plain column term maps. Constant terms become typed column term maps when the mapping
 * parser reads a cast value from them, and constant term maps otherwise. Every column reference is
 * resolved the same way: the variable id goes to its syntactic field reference, then the resolver
 * combines the variable name with that reference to give a FieldRef.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.cast.BooleanCast;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.cast.DateTimeCast;
import com.selrobex.drasator.plan.filter.functions.cast.DateTimeStampCast;
import com.selrobex.drasator.plan.filter.functions.cast.DecimalCast;
import com.selrobex.drasator.plan.filter.functions.cast.DoubleCast;
import com.selrobex.drasator.plan.filter.functions.cast.FloatCast;
import com.selrobex.drasator.plan.filter.functions.cast.IntegerCast;
import com.selrobex.drasator.plan.filter.functions.cast.StringCast;
import com.selrobex.drasator.plan.filter.functions.cast.XsdDateCast;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.plan.parser.DatasourceMappingParser;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * PrimitiveTermMap builder that uses expression bindings to build the appropriate TermMap objects.
 */
public class MappingTermMapBuilder<SyntacticFieldRefT> {
    /**
     * Given a variable, maps to its column reference
     */
    private final IntFunction<? extends SyntacticFieldRefT> mVarToSynFieldRef;

    /**
     * Given a variable id, resolves its name
     */
    private final IntFunction<String> mVarNames;

    /**
     * Given a variable name, resolves to a variable id
     */
    private final ToIntFunction<String> mVarIds;

    /**
     * Given a variable id, returns the binding expression
     */
    private final IntFunction<Expression> mVarToBindExpr;

    /**
     * Given a variable name and column reference, returns a fieldRef
     */
    private final BiFunction<String, ? super SyntacticFieldRefT, FieldRef> mFieldResolver;

    /**
     * @param theVarToSynFieldRef a function mapping variables to their corresponding column reference
     * @param theVarNames         a function mapping variables to their corresponding variable name
     * @param theVarIds           a function mapping variable names to their corresponding variable id
     * @param theVarToBindExpr    a function mapping variables to their corresponding binding expression
     * @param theFieldResolver    a function mapping a variable name and column reference to a fully qualified fieldRef
     */
    public MappingTermMapBuilder(IntFunction<? extends SyntacticFieldRefT> theVarToSynFieldRef,
                                 IntFunction<String> theVarNames,
                                 ToIntFunction<String> theVarIds,
                                 IntFunction<Expression> theVarToBindExpr,
                                 BiFunction<String, ? super SyntacticFieldRefT, FieldRef> theFieldResolver) {
        // Wraps the supplied lookup so that every caller gets an IllegalArgumentException naming
        // the variable. Without it, a null reference would reach the field resolver.
        mVarToSynFieldRef = (v) -> {
            SyntacticFieldRefT syntacticFieldRef = theVarToSynFieldRef.apply(v);
            if (syntacticFieldRef == null) {
                throw new IllegalArgumentException("Variable not bound: " + theVarNames.apply(v));
            }
            return syntacticFieldRef;
        };
        mVarNames = theVarNames;
        mVarIds = theVarIds;
        mVarToBindExpr = theVarToBindExpr;
        mFieldResolver = theFieldResolver;
    }

    /**
     * The checks run in order: a variable with a template binding, a variable with a cast binding,
     * any other binding (rejected), a variable with no binding, and then non-variable terms.
     */
    public PrimitiveTermMap buildTermMap(QueryTerm qt) {
        if (qt.isVariable()) {
            // For a variable term, the term's name serves as the integer variable id for all the
            // lookups.
            Expression bind = mVarToBindExpr.apply(qt.getName());
            if (bind != null) {
                if (bind instanceof TemplateFunction) {
                    final TemplateFunction templateFunction = (TemplateFunction) bind;
                    final ImmutableMap<String, FieldRef> nameToFieldRefMap = buildFieldRefMap(templateFunction);
                    final Expression arg = templateFunction.getArg();
                    // The template string is read from the function's argument as a Constant
                    // wrapping a Literal. Any other argument shape fails with a
                    // ClassCastException.
                    final String templateString = ((Literal) ((Constant) arg).getValue().value()).label();
                    // The lookup is the map's get method, so a name that does not appear in the
                    // template resolves to null.
                    return new TemplateTermMap(templateString, nameToFieldRefMap::get, R2RMLUtils.RR.IRI, true, false);
                }
                if (bind instanceof CastFunction) {
                    // Only the cast's first argument is used. It must be a Variable, or
                    // Preconditions throws IllegalArgumentException.
                    final Expression aArg = bind.getArgs().get(0);
                    Preconditions.checkArgument(aArg instanceof Variable);
                    // For example, an IntegerCast binding yields the IRI of Datatype.INTEGER, and
                    // the column of the cast's argument variable is typed with it.
                    final IRI aDataType = getDrasatorDataTypeForCastFunction((CastFunction) bind);
                    final int argVar = ((Variable) aArg).getName();
                    return newColumnTermMap(argVar, mVarNames.apply(argVar), aDataType);
                }

                // Any binding expression that is neither a TemplateFunction nor a CastFunction
                // ends up here.
                throw new DrasatorException("Binding functions other than template() and cast are unsupported. Found " +
                                           bind.getClass().getSimpleName() +
                                           " for variable " +
                                           mVarNames.apply(qt.getName()));
            }
            else {
                // With no binding expression, the variable maps straight to its own column and
                // carries no datatype.
                return new ColumnTermMap(mFieldResolver.apply(mVarNames.apply(qt.getName()), mVarToSynFieldRef.apply(qt.getName())));
            }
        }

        // The ConstantTermMap passed to orElse is built eagerly. As a result, qt.getValue() is
        // evaluated for every non-variable term, even when a cast value is found.
        return DatasourceMappingParser.getCastedValue(qt)
                        .map(l -> {
                            String valStr = Value.lex(l);
                            // The first character of the literal's lexical form is dropped, and
                            // the rest is taken as a variable name. That name is turned into an id
                            // through mVarIds, and the literal's datatype becomes the column type.
                            String aVarName = valStr.substring(1);
                            IRI aDatatype = l.datatypeIRI();
                            return newColumnTermMap(mVarIds.applyAsInt(aVarName), aVarName, aDatatype);
                        })
                        .orElse(new ConstantTermMap(qt.getValue().value()));
    }

    /**
     * theVar is unboxed for the lookup, so a null would throw NullPointerException. A variable
     * with no syntactic reference throws IllegalArgumentException from the wrapped lookup.
     */
    private PrimitiveTermMap newColumnTermMap(Integer theVar, String theFieldName, IRI theDataType) {
        FieldRef aFieldRef = mFieldResolver.apply(theFieldName, mVarToSynFieldRef.apply(theVar));
        return new ColumnTermMap(aFieldRef, theDataType);
    }

    /**
     * Keys are exact runtime classes. A subclass of a listed cast has no entry of its own and is
     * rejected by the lookup below. The map holds nine cast classes.
     */
    private static final ImmutableMap<Class, Datatype> castFunctionDatatypes = ImmutableMap.<Class, Datatype>builder()
                                                                                            .put(BooleanCast.class, Datatype.BOOLEAN)
                                                                                            .put(DateTimeCast.class, Datatype.DATETIME) 
                                                                                            .put(DecimalCast.class, Datatype.DECIMAL)
                                                                                            .put(DoubleCast.class, Datatype.DOUBLE)
                                                                                            .put(FloatCast.class, Datatype.FLOAT)
                                                                                            .put(IntegerCast.class, Datatype.INTEGER)
                                                                                            .put(StringCast.class, Datatype.STRING)
                                                                                            .put(XsdDateCast.class, Datatype.DATE)
                                                                                            .put(DateTimeStampCast.class, Datatype.DATETIMESTAMP)
                                                                                            .build();

    private static IRI getDrasatorDataTypeForCastFunction(CastFunction theBind) {
        // The lookup uses getClass(), so the match must be exact rather than an instanceof test.
        Datatype castTargetType = castFunctionDatatypes.get(theBind.getClass());
        if (castTargetType == null) {
            throw new IllegalArgumentException("Unsupported CastFunction type: " + theBind.getClass().getSimpleName());
        }

        return castTargetType.iri();
    }

    /**
     * Maps each variable name in the template to its resolved FieldRef.
     * ImmutableMap.Builder.build() throws IllegalArgumentException on duplicate keys, so a
     * template that repeats a variable name fails here.
     */
    private ImmutableMap<String, FieldRef> buildFieldRefMap(TemplateFunction f) {
        final ImmutableMap.Builder<String, FieldRef> builder = ImmutableMap.builder();
        getTemplateVarNames(f).forEach((varName) -> {
            // Intentionally ignoring everything from the parser except the variable name
            final int var = mVarIds.applyAsInt(varName);
            // A result of -1 from the name-to-id lookup means the name is unknown.
            if (var == -1) {
                throw new IllegalArgumentException("Unbound variable used in template: " + varName);
            }
            // The resolver receives the canonical name for the id, while the map key stays the
            // name exactly as written in the template.
            FieldRef aFieldRef = mFieldResolver.apply(mVarNames.apply(var), mVarToSynFieldRef.apply(var));
            builder.put(varName, aFieldRef);
        });
        return builder.build();
    }

    /**
     * Reads the template literal the same way buildTermMap does and returns the variable names
     * that UriTemplate extracts from it.
     */
    public static List<String> getTemplateVarNames(final TemplateFunction f) {
        final Constant aConstant = (Constant) f.getArg();
        final String aTemplateString = ((Literal) aConstant.getValue().value()).label();
        return new UriTemplate(aTemplateString, false, false).getVariableNames();
    }
}
