/*
 * Turns R2RML term maps and RDF values into Calcite row expressions for queries over a virtual
 * graph, and decides whether a query term could be produced by a term map. Each SQL builder
 * switches on the term map type: columns become field references, constants become literals,
 * templates become a concatenation or a set of per-column equalities, and coalescing maps recurse
 * into both sides. A RelBuilderContext supplies the RelBuilder, the SQL dialect used for casts,
 * and the lookup from column names to fields. When a constant can never match, a FALSE literal is
 * returned instead of throwing, so the caller's filter selects no rows.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.DrasatorBuiltInLiteral;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.R2RMLUtils;

import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

public class Comparisons {

    // A constraint between a value and a term map
    public static RexNode buildConstantConstraint(RelBuilderContext theRelBldCtx, Value theValue, TermMap theTermMap) {
        // Returns a predicate that holds for rows where the term map produces the value. For a
        // column map, a language-tagged literal adds a check on the language column when one
        // exists. If the map has only a fixed tag, a mismatch such as "chat"@fr against tag "en"
        // returns FALSE at once, with the tags compared ignoring case.
        switch (R2RMLUtils.termMapType(theTermMap)) {
            case COLUMN:
                List<RexNode> aConstraints = new LinkedList<>();

                String aLang = R2RMLUtils.getLangTag(theTermMap);
                String aLangCol = R2RMLUtils.getLangColumn(theTermMap);
                if (theValue instanceof DrasatorBuiltInLiteral) {
                    // constraint on value language
                    String aValueLang = ((DrasatorBuiltInLiteral) theValue).getLanguage().orElse(null);
                    if(aValueLang != null) {
                        if(aLangCol != null) {
                            // constraint on language column
                            aConstraints.add(
                                    theRelBldCtx.mRelBuilder.equals(
                                            theRelBldCtx.fieldRef(aLangCol),
                                            theRelBldCtx.mRelBuilder.literal(aValueLang)));
                        }
                        else if(aLang != null && !aLang.equalsIgnoreCase(aValueLang)) {
                            return falsePredicate(theRelBldCtx.mRelBuilder);
                        }
                    }
                }
                // The value equality is added last, so with a language column lang and a value
                // column label, "chat"@fr gives lang = 'fr' AND label = 'chat'.
                aConstraints.add(theRelBldCtx.mRelBuilder.equals(
                        theRelBldCtx.fieldRef(theTermMap.getColumn()),
                        constantToSql(theRelBldCtx, theValue)));
                return theRelBldCtx.mRelBuilder.and(aConstraints);
            case CONSTANT:
                // The kind check comes first, so an IRI constant map tested against a literal
                // value gives FALSE without comparing any text.
                if (!compatibleTypes(theTermMap, theValue)) {
                    return falsePredicate(theRelBldCtx.mRelBuilder);
                }
                // A constant map is decided now: the constant's text is compared with the value's
                // string, and only the resulting true or false literal goes into the query.
                return theRelBldCtx.mRelBuilder.literal(theTermMap.getConstant().equals(theValue.stringValue()));
            case TEMPLATE:
                return buildConstraintBetweenValueAndDecomposedTemplate(theRelBldCtx, theTermMap, theValue);
            case COALESCING:
                CoalescingTermMap c = (CoalescingTermMap) theTermMap;
                // Either side may produce the value, so the two constraints are joined with OR.
                return theRelBldCtx.mRelBuilder.or(
                        buildConstantConstraint(theRelBldCtx, theValue, c.mTermMap1),
                        buildConstantConstraint(theRelBldCtx, theValue, c.mTermMap2));
            default:
                throw new UnsupportedOperationException();
        }
    }

    private static RexNode buildConstraintBetweenValueAndDecomposedTemplate(
            RelBuilderContext theRelBldCtx,
            TermMap theTemplateTermMap,
            Value theValue) {
        // The value must be an IRI exactly when the template produces IRIs; any mismatch of kind
        // returns FALSE before parsing.
        if (R2RMLUtils.termMapDatatype(theTemplateTermMap) == R2RMLUtils.RR.ontology().IRI) {
            if (!(theValue instanceof IRI)) {
                return falsePredicate(theRelBldCtx.mRelBuilder);
            }
        } else {
            if (theValue instanceof IRI) {
                return falsePredicate(theRelBldCtx.mRelBuilder);
            }
        }
        // Parses the value against the template and turns each bound column into an equality. If
        // the match binds id to "7" for template a/{id} and value a/7, the predicate is id = '7'.
        // A value that does not fit the template yields FALSE.
        UriTemplate aUriTemplate = new UriTemplate(theTemplateTermMap.getTemplateString(),
                !(theValue instanceof IRI));
        Optional<Map<String, String>> aMatch = aUriTemplate.match(theValue.stringValue());
        return aMatch.map(map -> {
            List<RexNode> aConditions = new ArrayList<>();
            map.forEach((field, val) -> aConditions.add(theRelBldCtx.mRelBuilder.equals(
                    theRelBldCtx.fieldRef(field),
                    theRelBldCtx.mRelBuilder.literal(val))));
            return theRelBldCtx.mRelBuilder.and(aConditions);
        }).orElse(falsePredicate(theRelBldCtx.mRelBuilder));
    }

    /**
     * The shorter overloads pass the context's fieldRef as the resolver and false for the VARTYPE
     * flag.
     */
    public static RexNode termMapToSql(RelBuilderContext theRelBldCtx, TermMap theTermMap) {
        return termMapToSql(theRelBldCtx, theTermMap, theRelBldCtx::fieldRef, false);
    }

    public static RexNode termMapToSql(RelBuilderContext theRelBldCtx, TermMap theTermMap, boolean treatVarTypeAsColumn) {
        return termMapToSql(theRelBldCtx, theTermMap, theRelBldCtx::fieldRef, treatVarTypeAsColumn);
    }

    public static RexNode termMapToSql(
            RelBuilderContext theRelBldCtx,
            TermMap theTermMap,
            Function<String, RexNode> theFieldResolver) {
        return termMapToSql(theRelBldCtx, theTermMap, theFieldResolver, false);
    }

    public static RexNode termMapToSql(
            RelBuilderContext theRelBldCtx,
            TermMap theTermMap,
            Function<String, RexNode> theFieldResolver,
            boolean treatVarTypeAsColumn) {
        // Builds an expression that computes the term's value in each row.
        switch (R2RMLUtils.termMapType(theTermMap)) {
            case COLUMN:
                return theFieldResolver.apply(theTermMap.getColumn());
            case CONSTANT:
                return theRelBldCtx.mRelBuilder.literal(theTermMap.getConstant());
            case TEMPLATE:
                List<RexNode> aConcat = new ArrayList<>();
                Template t = theTermMap.getTemplate();
                // Alternates each literal segment with its column cast to VARCHAR, so a/{x}/{y}
                // gives 'a/', x, '/', y.
                for (int i = 0; i < t.getColumnNames().size(); i++) {
                    aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(i)));
                    aConcat.add(theRelBldCtx.mDialect.castToVarchar(theRelBldCtx.mRelBuilder, theFieldResolver.apply(t.getColumnName(i))));
                }
                // A template with text after its last column, such as a/{x}.html, gets that
                // trailing segment appended ('.html', found at the index equal to the column
                // count). A template ending in "}" needs none.
                if (!theTermMap.getTemplateString().endsWith("}")) {
                    aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(t.getColumnNames().size())));
                }
                return SparqlToSqlFunctionMapping.CONCAT_CALL_BUILDER.apply(theRelBldCtx, aConcat);
            case COALESCING:
                CoalescingTermMap aCtm = (CoalescingTermMap) theTermMap;
                // Both sides are translated with the two-argument overload, so they use the
                // context's fieldRef and a false flag rather than this call's resolver and flag.
                RexNode aArg1 = termMapToSql(theRelBldCtx, aCtm.mTermMap1);
                RexNode aArg2 = termMapToSql(theRelBldCtx, aCtm.mTermMap2);
                return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE, aArg1, aArg2);
            case VARTYPE:
                // A VARTYPE map can only be translated when the caller asks for its value field to
                // be read as a plain column; otherwise it falls through to the exception.
                if (treatVarTypeAsColumn) {
                    return theFieldResolver.apply(((VarTypeTermMap) theTermMap).getValueField());
                }
                // FALL-THROUGH
            default:
                throw new IllegalArgumentException("Unable to translate term map " + theTermMap);
        }
    }

    public static RexNode constantToSql(RelBuilderContext theRelBldCtx, Value theValue) {
        // A null value becomes SQL NULL. Built-in literals are mapped by datatype, so numeric
        // comparisons use numeric literals. Anything else, IRIs included, becomes a string literal
        // of its text.
        if (theValue == null) return theRelBldCtx.literalNull();
        if (theValue instanceof DrasatorBuiltInLiteral) {
            DrasatorBuiltInLiteral aLit = (DrasatorBuiltInLiteral) theValue;
            switch (aLit.getBuiltInDatatype()) {
                case STRING:
                    return theRelBldCtx.mRelBuilder.literal(aLit.stringValue());
                case BOOLEAN:
                    return theRelBldCtx.mRelBuilder.literal(aLit.booleanValue());
                // Double and float go through decimalValue, so they reach SQL as decimal literals.
                case DECIMAL:
                case DOUBLE:
                case FLOAT:
                    return theRelBldCtx.mRelBuilder.literal(aLit.decimalValue());
                case INT:
                case INTEGER:
                case UNSIGNED_INT:
                case NEGATIVE_INTEGER:
                case POSITIVE_INTEGER:
                case NON_NEGATIVE_INTEGER:
                case NON_POSITIVE_INTEGER:
                case SHORT:
                case UNSIGNED_SHORT:
                case LONG:
                case UNSIGNED_LONG:
                case BYTE:
                case UNSIGNED_BYTE:
                    return theRelBldCtx.mRelBuilder.literal(aLit.integerValue());
                default:
                    return theRelBldCtx.mRelBuilder.literal(aLit.stringValue());
            }
        } else {
            return theRelBldCtx.mRelBuilder.literal(theValue.stringValue());
        }
    }

    /**
     * Checks, without building any SQL, whether a query term could come from the term map; a
     * variable always can.
     */
    public static boolean unifies(QueryTerm theQueryTerm, TermMap theTermMap) {
        if (theQueryTerm.isVariable()) return true;
        String theValue = theQueryTerm.getValue().stringValue();
        // A reference object map produces its parent's subjects, so the check is repeated against
        // the parent's subject map.
        if (theTermMap instanceof MappedPredicateIndex.RefObjectMapTermMap) {
            return unifies(theQueryTerm, ((MappedPredicateIndex.RefObjectMapTermMap) theTermMap).mRom.getParentMap().getSubjectMap());
        }
        if (!compatibleTypes(theTermMap, theQueryTerm.getValue())) {
            return false;
        }
        // Column maps only check IRI against non-IRI, because the column's contents are not known
        // here. Coalescing maps and any type not listed reach the exception after the switch.
        switch (R2RMLUtils.termMapType(theTermMap)) {
            case COLUMN:
                if (R2RMLUtils.termMapDatatype(theTermMap) == R2RMLUtils.RR.ontology().IRI) {
                    return theQueryTerm.getValue() instanceof IRI;
                } else if (theQueryTerm.getValue() instanceof IRI) {
                    return false;
                }
                return true;
            case CONSTANT:
                return theTermMap.getConstant().equals(theValue);
            case TEMPLATE:
                UriTemplate aUriTemplate = new UriTemplate(theTermMap.getTemplateString(),
                        !(theQueryTerm.getValue() instanceof IRI));
                return aUriTemplate.matches(theQueryTerm.getValue().stringValue());
        }
        throw new IllegalArgumentException("Can't unify" + theTermMap);
    }

    /**
     * Only the IRI and blank-node term types restrict the kind of value: an IRI type needs an IRI,
     * a BlankNode type needs a BNode, and every other term type accepts the value.
     */
    private static boolean compatibleTypes(TermMap theTermMap, Value theValue) {
        IRI aType = R2RMLUtils.termMapDatatype(theTermMap);
        if (aType == R2RMLUtils.RR.ontology().IRI) {
            return theValue instanceof IRI;
        } else if (aType == R2RMLUtils.RR.ontology().BlankNode) {
            return theValue instanceof BNode;
        } else {
            // Should also check actual datatypes on build-in literals, or for non-built-in types
            return aType != R2RMLUtils.RR.ontology().IRI && aType != R2RMLUtils.RR.ontology().BlankNode;
        }
    }

    private static RexNode falsePredicate(RelBuilder theRelBuilder) {
        return theRelBuilder.literal(false);
    }

    // Given two templates with arity n, tries to identify a 1-1 relationship between the parameters
    // of the two templates, otherwise null is returned
    static List<Pair<String, String>> getTemplateComparisonFields(TermMap tm1, TermMap tm2) {
        // Both templates must have the same segment count, the same column count and identical
        // literal segments. Column i of the first is then paired with column i of the second, so
        // a/{x}/{y} and a/{p}/{q} give (x, p) and (y, q), while a/{x} and b/{p} give null.
        List<Pair<String, String>> aFieldPairs = new ArrayList<>();
        int aStringSegmentCount = R2RMLUtils.termMapStringSegmentCount(tm1);
        if (R2RMLUtils.termMapStringSegmentCount(tm2) != aStringSegmentCount) {
            return null;
        }
        Template t1 = tm1.getTemplate();
        Template t2 = tm2.getTemplate();
        if (t1.getColumnNames().size() != t2.getColumnNames().size()) {
            return null;
        }
        for (int i = 0; i < aStringSegmentCount; i++) {
            if (!t1.getStringSegment(i).equals(t2.getStringSegment(i))) {
                return null;
            }
            aFieldPairs.add(Pair.create(t1.getColumnName(i), t2.getColumnName(i)));
        }
        return aFieldPairs;
    }
}
