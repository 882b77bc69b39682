/*
 * Builds the term maps that tie query terms to fields of a relational plan node, one map per query
 * term, with embedded triple patterns built recursively. A variable that has a BIND expression is
 * handled according to the kind of expression. A variable without one becomes a column map whose
 * datatype comes from the field's SQL type. Constants that carry an encoded variable become column
 * maps, and other constants become constant maps. Field references come from the constructor
 * callbacks: a variable id is turned into a syntactic reference, and the resolver then produces a
 * FieldRef. When a relation node is held and a field is typed ANY, building a map can replace that
 * node with one that has an extra cast field, so callers should read getRelNode() after building
 * to get the plan the returned field references point into.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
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
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrDt;
import com.selrobex.drasator.plan.filter.functions.rdfterm.StrLang;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.plan.parser.DatasourceMappingParser;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.XSD;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * SyntacticFieldRefT is whatever the caller's variable callback returns. It is only passed on to
 * the field resolver, never inspected here.
 */
public class MappingTermMapBuilder<SyntacticFieldRefT> {

    /**
     * Null when built through the short constructor. That is safe only because the casting path
     * below runs only when mRelNode is non-null.
     */
    private final RelBuilderContext mRelBldCtx;

    /**
     * Not final. castAnyTypeToTermMapType swaps in a new node each time it appends a cast field,
     * so field indexes in maps built earlier still hold, but only against this latest node.
     */
    private RelNode mRelNode;

    /**
     * Wraps the caller's callback so that an unbound variable fails at once with its name, instead
     * of passing null on to the resolver.
     */
    private final IntFunction<? extends SyntacticFieldRefT> mVarToSynFieldRef;
    private final IntFunction<String> mVarNames;
    private final ToIntFunction<String> mVarIds;
    /**
     * Returns null for a variable that has no BIND expression. buildTermMap then falls back to a
     * plain column map.
     */
    private final IntFunction<Expression> mVarToBindExpr;
    private final BiFunction<String, ? super SyntacticFieldRefT, FieldRef> mFieldResolver;

    public MappingTermMapBuilder(IntFunction<? extends SyntacticFieldRefT> varToSynFieldRef,
                                 IntFunction<String> varNames,
                                 ToIntFunction<String> varIds,
                                 IntFunction<Expression> varToBindExpr,
                                 BiFunction<String, ? super SyntacticFieldRefT, FieldRef> fieldResolver) {
        // With no context and no relation node, ANY-typed fields are left uncast and the relation
        // is never rewritten.
        this(null, null, varToSynFieldRef, varNames, varIds, varToBindExpr, fieldResolver);
    }

    public MappingTermMapBuilder(RelBuilderContext relBldCtx,
                                 RelNode relNode,
                                 IntFunction<? extends SyntacticFieldRefT> varToSynFieldRef,
                                 IntFunction<String> varNames,
                                 ToIntFunction<String> varIds,
                                 IntFunction<Expression> varToBindExpr,
                                 BiFunction<String, ? super SyntacticFieldRefT, FieldRef> fieldResolver) {
        mRelBldCtx = relBldCtx;
        mRelNode = relNode;
        mVarToSynFieldRef = v -> {
            SyntacticFieldRefT syntacticFieldRef = varToSynFieldRef.apply(v);
            if (syntacticFieldRef == null) {
                throw new IllegalArgumentException("Variable not bound: " + varNames.apply(v));
            } else {
                return syntacticFieldRef;
            }
        };
        mVarNames = varNames;
        mVarIds = varIds;
        mVarToBindExpr = varToBindExpr;
        mFieldResolver = fieldResolver;
    }

    public RelNode getRelNode() {
        return mRelNode;
    }

    /**
     * Dispatches on the term kind. For BIND expressions, every shape that is not accepted ends in
     * a DrasatorException that names the variable and the argument shape the expression needs.
     */
    public PrimitiveTermMap buildTermMap(final QueryTerm qt) {
        if (qt.isVariable()) {

            Expression expr = mVarToBindExpr.apply(qt.getName());

            if (expr != null) {

                if (expr instanceof TemplateFunction) {
                    TemplateFunction templateFunction = (TemplateFunction) expr;
                    String templateString = templateFunction.getTemplateString();
                    ImmutableMap<String, FieldRef> nameToFieldRefMap = buildFieldRefMap(templateString);
                    // Each template variable gets its own field reference, already cast to string
                    // where needed, and the resulting map uses the R2RML IRI term type.
                    return new TemplateTermMap(templateString, nameToFieldRefMap::get, R2RMLUtils.RR.IRI, true, false);

                } else if (expr instanceof CastFunction) {

                    // Only the first argument is looked at. It must be a plain variable, because
                    // the cast is expressed by putting the target datatype on the column map
                    // rather than by an expression over the field.
                    Expression argExpr = expr.getArgs().get(0);

                    if (argExpr instanceof Variable) {
                        IRI dataType = getDrasatorDataTypeForCastFunction((CastFunction) expr);
                        int argVar = ((Variable) argExpr).getName();
                        return newColumnTermMap(toFieldRef(argVar), dataType);

                    } else {
                        throw new DrasatorException(
                            "Unsupported cast expression in BIND() for variable ?" + mVarNames.apply(qt.getName()) + ". Argument must be a field reference.");
                    }

                } else if (expr instanceof IRIFunction) {

                    // The field is taken from the second argument of the IRI expression, and the
                    // map gets the R2RML IRI term type.
                    int argVar = ((Variable) expr.getArgs().get(1)).getName();
                    return newColumnTermMap(toFieldRef(argVar), R2RMLUtils.RR.IRI);

                } else if (expr instanceof StrDt) {

                    Expression lexicalExpr = expr.getArgs().get(0);
                    Expression datatypeExpr = expr.getArgs().get(1);

                    // An IRI(...) datatype is evaluated up front so it can be treated as a constant
                    if (datatypeExpr instanceof IRIFunction) {
                        // The datatype expression is evaluated with no variable bindings. If
                        // evaluation errors, it stays a non-constant and the check below rejects
                        // it.
                        ValueOrError evaluated = datatypeExpr.evaluate(ValueSolution.NO_SOLUTION);
                        if (!evaluated.isError()) {
                            datatypeExpr = Expressions.constant(evaluated.value());
                        }
                    }

                    if (lexicalExpr instanceof Variable && datatypeExpr instanceof Constant) {

                        int lexicalVar = ((Variable) lexicalExpr).getName();
                        SyntacticFieldRefT lexicalField = mVarToSynFieldRef.apply(lexicalVar);

                        if (lexicalField != null) {

                            FieldRef lexicalFr = mFieldResolver.apply(mVarNames.apply(lexicalVar), lexicalField);
                            // The constant must hold an IRI. Any other value falls through to the
                            // exception below.
                            Value datatypeVal = ((Constant) datatypeExpr).getValue().value();

                            if (datatypeVal instanceof IRI) {
                                IRI datatype = (IRI) datatypeVal;
                                return newColumnTermMap(lexicalFr, datatype);
                            }
                        }
                    }

                    // Reached whenever a condition above fails: the lexical argument is not a
                    // variable, the datatype is not a constant, or the constant is not an IRI.
                    throw new DrasatorException("Unsupported StrDt() expression in BIND() for variable ?" + mVarNames.apply(qt.getName())
                        + ". First argument must be a field reference. Second argument must be a datatype IRI.");

                } else if (expr instanceof StrLang) {

                    Expression lexicalExpr = expr.getArgs().get(0);

                    if (lexicalExpr instanceof Variable) {

                        int lexicalVar = ((Variable) lexicalExpr).getName();
                        SyntacticFieldRefT lexicalField = mVarToSynFieldRef.apply(lexicalVar);

                        if (lexicalField != null) {

                            FieldRef lexicalFr = mFieldResolver.apply(mVarNames.apply(lexicalVar), lexicalField);
                            Expression langTag = expr.getArgs().get(1);

                            // A variable language tag becomes its own column map typed from its
                            // SQL type. A constant tag becomes a constant map. Either way the
                            // lexical column is typed rdf:langString.
                            if (langTag instanceof Variable) {

                                int langTagVar = ((Variable) langTag).getName();
                                SyntacticFieldRefT langTagField = mVarToSynFieldRef.apply(langTagVar);

                                if (langTagField != null) {

                                    FieldRef langTagFr = mFieldResolver.apply(mVarNames.apply(langTagVar), langTagField);
                                    return newColumnTermMap(lexicalFr, Datatype.LANG_STRING.iri(), newColumnTermMap(langTagFr));
                                }

                            } else if (langTag instanceof Constant) {

                                return newColumnTermMap(lexicalFr, Datatype.LANG_STRING.iri(),
                                    new ConstantTermMap(((Constant) langTag).getValue().value()));
                            }
                        }
                    }

                    throw new DrasatorException("Unsupported StrLang() expression in BIND() for variable ?" + mVarNames.apply(qt.getName())
                        + ". First argument must be a field reference. Second argument must be a constant or field reference.");

                } else {
                    throw new DrasatorException(
                        "Unsupported expression in BIND() for variable ?" + mVarNames.apply(qt.getName()) + ". Found " + expr
                            .getClass().getSimpleName() + "()");
                }
            }

            // Plain variable: for example, a BIGINT field becomes an xsd:integer column map.
            return newColumnTermMap(toFieldRef(qt.getName()));

        } else if (qt.isConstant()) {

            // Check for encoded variable
            return DatasourceMappingParser.getCastedValue(qt)
                .map(literal -> {
                    // getCastedValue yields a literal only for a constant that encodes a variable.
                    // The first character of its lexical form is dropped, and the rest is the
                    // variable name that gets looked up. The literal's datatype is used as the
                    // column datatype.
                    String valStr = Value.lex(literal);
                    String varName = valStr.substring(1);
                    SyntacticFieldRefT field = mVarToSynFieldRef.apply(mVarIds.applyAsInt(varName));
                    IRI datatype = literal.datatypeIRI();
                    return newColumnTermMap(mFieldResolver.apply(varName, field), datatype);
                })
                .orElse(new ConstantTermMap(qt.getValue().value()));

        } else {
            // Any term that is neither a variable nor a constant must be an embedded triple
            // pattern. Otherwise an IllegalArgumentException is thrown.
            Preconditions.checkArgument(qt instanceof EmbeddedTriplePattern);

            EmbeddedTriplePattern triplePattern = (EmbeddedTriplePattern) qt;

            // Subject, predicate and object are built in that order. Each may append fields to
            // mRelNode, so the later parts see the node grown by the earlier ones.
            return new StatementTermMap(buildTermMap(triplePattern.getSubject()),
                    buildTermMap(triplePattern.getPredicate()),
                    buildTermMap(triplePattern.getObject()));
        }
    }

    private FieldRef toFieldRef(int argVar) {
        return mFieldResolver.apply(mVarNames.apply(argVar), mVarToSynFieldRef.apply(argVar));
    }

    private PrimitiveTermMap newColumnTermMap(FieldRef fieldRef) {
        // Looks the SQL type up in SQL_TO_XSD_TYPES. For example, DECIMAL gives xsd:double, and a
        // type that is not in the table, such as ARRAY, falls back to xsd:string.
        return newColumnTermMap(fieldRef, R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(fieldRef.getType().getSqlTypeName(), XSD.STRING));
    }

    private PrimitiveTermMap newColumnTermMap(FieldRef fieldRef, IRI datatype) {
        return newColumnTermMap(fieldRef, datatype, null);
    }

    private PrimitiveTermMap newColumnTermMap(FieldRef fieldRef, IRI datatype, TermMap lang) {
        // The field is replaced by a typed one first, so the map never points at an ANY-typed
        // column when a relation is available.
        fieldRef = castAnyTypeToTermMapType(fieldRef, datatype);
        return new ColumnTermMap(fieldRef, datatype, Optional.ofNullable(lang));
    }

    /**
     * Returns the reference unchanged unless a relation node is held and the field is typed ANY.
     * In that case it returns a reference to a field of the target SQL type, either one that
     * already exists or one that is newly appended.
     */
    private FieldRef castAnyTypeToTermMapType(FieldRef fieldRef, IRI datatype) {

        if (mRelNode != null && fieldRef.getType().getSqlTypeName() == SqlTypeName.ANY) {

            RelDataType relDataType = RelUtil.rdfTypeToSqlType(mRelBldCtx, Datatype.of(datatype));

            // The field name is read before mRelNode may be replaced below, while the index still
            // refers to the current node.
            String fieldName = mRelNode.getRowType().getFieldNames().get(fieldRef.getIndex());

            // If ensureType hands back the field itself, no conversion is needed and the relation
            // stays as it is.
            RexNode rexNode = mRelBldCtx.ensureType(fieldRef, relDataType);

            if (fieldRef.equals(rexNode)) {
                return fieldRef;
            }

            // If a projection already computes the same cast expression, it is reused, so repeated
            // requests for the same field and type add no duplicate columns.
            if (mRelNode instanceof LogicalProject) {

                List<RexNode> projects = ((LogicalProject) mRelNode).getProjects();

                for (int i = 0; i < projects.size(); i++) {

                    if (projects.get(i).equals(rexNode)) {
                        return FieldRef.of0(mRelNode.getRowType().getFieldList().get(i));
                    }
                }
            }

            // Append the cast expression as a new field of the relation
            String newFieldName = mRelBldCtx.normalizeUnquotedFieldName(fieldName + "_AS_VARCHAR");

            // Pushes the current node, appends the cast as one more field, and builds. The result
            // becomes the new mRelNode that getRelNode() returns.
            mRelBldCtx.mRelBuilder.push(mRelNode);
            mRelBldCtx.appendField(newFieldName, rexNode);

            mRelNode = mRelBldCtx.mRelBuilder.build();

            // The appended field is always last in the new row type, so its index is the field
            // count minus one.
            return FieldRef.of0(Iterables.getLast(mRelNode.getRowType().getFieldList()));
        }

        return fieldRef;
    }

    /**
     * The map is keyed on the exact runtime class. A subclass of one of these casts is not found
     * and is rejected as unsupported.
     */
    private static final ImmutableMap<Class<?>, Datatype> castFunctionDatatypes = ImmutableMap.<Class<?>, Datatype>builder().
        put(BooleanCast.class, Datatype.BOOLEAN)
        .put(DateTimeCast.class, Datatype.DATETIME)
        .put(DecimalCast.class, Datatype.DECIMAL)
        .put(DoubleCast.class, Datatype.DOUBLE)
        .put(FloatCast.class, Datatype.FLOAT)
        .put(IntegerCast.class, Datatype.INTEGER)
        .put(StringCast.class, Datatype.STRING)
        .put(XsdDateCast.class, Datatype.DATE)
        .put(DateTimeStampCast.class, Datatype.DATETIMESTAMP)
        .build();

    /**
     * Maps a cast function to the IRI of its target datatype. For example, IntegerCast gives the
     * IRI of Datatype.INTEGER, and a cast class that is not in the table throws
     * IllegalArgumentException.
     */
    private static IRI getDrasatorDataTypeForCastFunction(CastFunction castFunction) {

        Datatype castTargetType = castFunctionDatatypes.get(castFunction.getClass());
        if (castTargetType != null) {
            return castTargetType.iri();
        } else {
            throw new IllegalArgumentException("Unsupported CastFunction type: " + castFunction.getClass().getSimpleName());
        }
    }

    /**
     * Returns an {@link ImmutableMap} of {@link FieldRef}'s that correspond to the variable names in the {@code template}.
     *
     * @param templateString a {@link String} representing the URI template.
     *
     * @return an {@link ImmutableMap} which maps variable names found in the template to their corresponding {@link FieldRef}.
     */
    private ImmutableMap<String, FieldRef> buildFieldRefMap(String templateString) {

        // Keyed by variable name, so a variable that appears several times in the template is
        // resolved and cast only once.
        Map<String, FieldRef> fieldRefs = new HashMap<>();

        new UriTemplate(templateString, false, false)
            .getVariableNames()
            .forEach(varName -> {
                // mVarIds returns -1 for a name it does not know. This is checked before
                // toFieldRef would fail on an unusable id.
                int varId = mVarIds.applyAsInt(varName);
                if (varId == -1) {
                    throw new IllegalArgumentException("Unbound variable used in template: " + varName);
                } else if (!fieldRefs.containsKey(varName)) {
                    // Template parts are concatenated as text, so each field is cast against
                    // xsd:string. Like any other cast here, this may append a field to mRelNode.
                    FieldRef fieldRef = castAnyTypeToTermMapType(toFieldRef(varId), XSD.STRING);
                    fieldRefs.put(varName, fieldRef);
                }
            });

        return ImmutableMap.copyOf(fieldRefs);
    }
}
