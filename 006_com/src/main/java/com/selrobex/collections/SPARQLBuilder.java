/*
 * Builds a SPARQL query from LD objects using Sesame's query builder, then renders it to text. The
 * default query selects distinct subjects `?s`. Each `addFilter` call adds a group of triple
 * patterns and filters, and records which variable it bound to each property. `orderBy` relies on
 * that record to sort. `allProperties` and `getProperties` instead replace the whole builder with
 * a predicate/object query about a single subject. If no call added a pattern, `renderQuery` falls
 * back to matching every triple.
 */
package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.jsonld.types.IRI;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.QueryRenderer;
import org.openrdf.queryrender.builder.GroupBuilder;
import org.openrdf.queryrender.builder.QueryBuilder;
import org.openrdf.queryrender.builder.QueryBuilderFactory;
import org.openrdf.queryrender.builder.ValueExprFactory;
import org.openrdf.queryrender.sparql.SPARQLQueryRenderer;

/**
 * Builds a SPARQL query from the LD objects that have been passed
 */
public class SPARQLBuilder {
    QueryRenderer mRenderer;

    QueryBuilder<ParsedTupleQuery> mBuilder;
    public static String SUBJECT_VAR = "s";
    public static String PREDICATE_VAR = "p";
    public static String OBJECT_VAR = "o";
    /**
     * Maps a property IRI string to the variable most recently bound to it. A later filter on the
     * same property overwrites the entry.
     */
    private Map<String, String> mPropVarMap;
    private final String VAR_PREFIX = "var";
    /**
     * Starts at 1 and is incremented once per property. Because it is shared across all
     * `addFilter` calls, variables are named `var1`, `var2`, and so on, without clashes.
     */
    private int varCount = 1;
    /**
     * Set by `addFilter` (when its argument is non-null), `allProperties` and `getProperties`.
     * While it is false, `renderQuery` adds the catch-all `?s ?p ?o` pattern.
     */
    private boolean hasProjection = false;

    private SPARQLBuilder() {
        mRenderer = new SPARQLQueryRenderer();
        mBuilder = QueryBuilderFactory.select(SUBJECT_VAR).distinct();
        mPropVarMap = Maps.newHashMap();
    }

    public SPARQLBuilder addFilter(LDObject theFilterObj) {
        if (theFilterObj != null) {
            hasProjection = true;
            GroupBuilder<ParsedTupleQuery, QueryBuilder<ParsedTupleQuery>> aGrpBuilder = mBuilder.group();

            Map<String, Object> aProps = theFilterObj.getProperties();
            Map<String, IRI> aContextMap = theFilterObj.getContextMap();

            // When the filter object has an id, its other properties are ignored. The group then
            // matches every triple of that exact subject.
            if (theFilterObj.hasId()) {
                aGrpBuilder.atom(SUBJECT_VAR, PREDICATE_VAR, OBJECT_VAR);
                aGrpBuilder.filter(SUBJECT_VAR, Compare.CompareOp.EQ, theFilterObj.getId());
            } else {
                for (Map.Entry<String, Object> aEntry : aProps.entrySet()) {
                    String aAbsProp = aEntry.getKey();
                    // Each property becomes the pattern `?s <property> ?varN`, so a subject only
                    // matches if it has that property at all.
                    aGrpBuilder.atom(SUBJECT_VAR, new IRI(aAbsProp), "var" + varCount);

                    // check if the value is LDObject and create a filter
                    if (aEntry.getValue() instanceof LDObject) {
                        LDObject aFilterOpLO = (LDObject) aEntry.getValue();
                        Map<String, Object> aOpProps = aFilterOpLO.getProperties();
                        // Only keys recognised as operators are used. Each one adds a separate
                        // filter on the same variable, and any other key in the nested object is
                        // skipped.
                        if (aOpProps.size() > 0) {
                            for (Map.Entry<String, Object> aOpEntry : aOpProps.entrySet()) {
                                if (QueryOperators.isOperator(aOpEntry.getKey())) {
                                    Compare.CompareOp aCompOp = QueryOperators.getInstance().getCompareOp(aOpEntry.getKey());
                                    // add the filter with value being either a resource or a literal
                                    Value aFilterVal = null;
                                    if (aOpEntry.getValue() instanceof LDObject) {
                                        aFilterVal = ((LDObject) aOpEntry.getValue()).getId();
                                    } else {
                                        // Only the first value produced by the cast is used for an
                                        // operator filter.
                                        aFilterVal = Utilities.castValue(aOpEntry.getValue(), aFilterOpLO.getContextMap()).get(0);
                                    }
                                    aGrpBuilder.filter("var" + varCount, aCompOp, aFilterVal);
                                }
                            }
                        } else { // case for filters of type explicitly describe the value required {"name":{"id":"name"} }
                            if (aFilterOpLO.hasId()) {
                                aGrpBuilder.filter("var" + varCount, Compare.CompareOp.EQ, aFilterOpLO.getId());
                            }
                        }
                    } else {
                        // in case of non-operator filters, we want to convert the value as is into filters with
                        // the type casts done from reference to property by looking at context URI
                        if (aEntry.getValue() != null) {
                            // A plain value may cast to several values, and any one of them should
                            // match. For example, values a, b and c become `?var1 = a || (?var1 =
                            // b || ?var1 = c)`. A `null` value adds the pattern with no filter,
                            // which `orderBy` relies on.
                            List<Value> aValues = Utilities.castValue(aEntry.getValue(), aContextMap);
                            List<ValueExpr> aEqValueExp = Lists.newArrayList();
                            for (Value aVal : aValues) {
                                aEqValueExp.add(ValueExprFactory.eq("var" + varCount, aVal));
                            }
                            aGrpBuilder.filter(getOrValueExpression(aEqValueExp));
                        }
                    }

                    //add to a map of property:var name map
                    mPropVarMap.put(aAbsProp, "var" + varCount);
                    varCount++;
                }
            }
            // close the group
            mBuilder = aGrpBuilder.closeGroup();
        }
        return this;
    }

    public SPARQLBuilder limit(int theLimit) {
        mBuilder.limit(theLimit);
        return this;
    }

    public SPARQLBuilder offset(int theOffset) {
        mBuilder.offset(theOffset);
        return this;
    }

    public SPARQLBuilder orderBy(LDObject theOrderByObj) {
        // ensure that all properties provided in the orderby are also provided as filter
        if (theOrderByObj != null) {
            // Each property to sort by is first added as a `null`-valued filter, so that it gets a
            // bound variable to order on. For example, `{"name": -1}` adds `?s <name> ?varN` and
            // `ORDER BY DESC(?varN)`.
            LDObject aFilterSetting = new BasicLDObject();
            for (String aProp : theOrderByObj.getProperties().keySet()) {
                aFilterSetting.append(aProp, null);
            }
            addFilter(aFilterSetting);

            for (String aProp : theOrderByObj.getProperties().keySet()) {
                String aVar = mPropVarMap.get(aProp);
                // The order value must be numeric. A negative value sorts descending, and zero or
                // a positive value sorts ascending.
                int aOrderFlag = theOrderByObj.getPropertyAsNumber(aProp).intValue();
                if (aOrderFlag < 0) {
                    mBuilder.orderByDesc(aVar);
                } else {
                    mBuilder.orderByAsc(aVar);
                }
            }

        }
        return this;
    }

    public SPARQLBuilder from(IRI theGraph) {
        if (theGraph != null) {
            mBuilder.from(theGraph);
        }
        return this;
    }

    /**
     * Returns a nested value expression of the or operator
     */
    private ValueExpr getOrValueExpression(List<ValueExpr> theList) {
        // Nests to the right, so `[a, b, c]` becomes `a || (b || c)`. An empty list yields `null`.
        if (theList.size() > 2) {
            return ValueExprFactory.or(theList.get(0),
                    getOrValueExpression(theList.subList(1, theList.size())));
        } else if (theList.size() == 2) {
            return ValueExprFactory.or(theList.get(0),
                    theList.get(1));
        } else if (theList.size() == 1) {
            return theList.get(0);
        }
        return null;
    }

    /**
     * Returns the first expression and-ed with the or of the remaining expressions
     */
    private ValueExpr getAndValueExpression(List<ValueExpr> theList) {
        // For `[a, b, c]` this gives `a && (b || c)`.
        return ValueExprFactory.and(theList.get(0),
                getOrValueExpression(theList.subList(1, theList.size())));
    }

    public SPARQLBuilder addAll() {
        // This does not set `hasProjection`, so calling it directly and then `renderQuery` adds
        // the catch-all pattern a second time.
        mBuilder.group().atom(SUBJECT_VAR, PREDICATE_VAR, OBJECT_VAR).closeGroup();
        return this;
    }

    public SPARQLBuilder allProperties(IRI theSubjectIRI) {
        hasProjection = true;
        // Replaces the builder outright, so filters, `limit`, `offset`, `from` and ordering
        // applied earlier are lost. Those calls must come after this one. The resulting select of
        // `?p ?o` is not distinct.
        mBuilder = QueryBuilderFactory.select(PREDICATE_VAR, OBJECT_VAR).
                group().atom(theSubjectIRI, PREDICATE_VAR, OBJECT_VAR).
                closeGroup();
        return this;
    }

    public SPARQLBuilder getProperties(IRI theSubjectIRI, LDObject theProperties) {
        hasProjection = true;

        mBuilder = QueryBuilderFactory.select(PREDICATE_VAR, OBJECT_VAR);
        Map<String, Object> aFields = theProperties.getProperties();
        GroupBuilder<ParsedTupleQuery, QueryBuilder<ParsedTupleQuery>> aGrpBuilder = mBuilder.group().atom(theSubjectIRI, PREDICATE_VAR, OBJECT_VAR);

        List<ValueExpr> aExprProps = Lists.newArrayList();

        for (Map.Entry<String, Object> aEntry : aFields.entrySet()) {
            // Every value must parse as an integer, because its string form is parsed. Only
            // properties with value 1 are kept. For example, `{"name": 1, "age": 0}` yields the
            // filter `?p = <name>`.
            Integer aIncludeFlag = Integer.parseInt(aEntry.getValue().toString());
            if (aIncludeFlag == 1) {
                aExprProps.add(ValueExprFactory.eq(PREDICATE_VAR, new IRI(aEntry.getKey())));
            }

        }
        // Like `allProperties`, this discards the earlier builder state, and it also drops
        // `DISTINCT`.
        aGrpBuilder.filter(getOrValueExpression(aExprProps));
        mBuilder = aGrpBuilder.closeGroup();
        return this;
    }

    public String renderQuery() throws CollectionsException {
        String aSPARQLStr = null;
        if (!hasProjection) {
            // With no filters or property selection, the query returns every distinct subject that
            // has at least one triple.
            addAll();
        }
        try {
            aSPARQLStr = mRenderer.render(mBuilder.query());

        } catch (Throwable t) {
            // Any throwable raised while building or rendering, including errors, reaches the
            // caller as a `CollectionsException`.
            throw new CollectionsException(t);
        }
        return aSPARQLStr;
    }

    public static SPARQLBuilder createInstance() {
        // The constructor is private, so this factory is the only way to obtain a builder. Each
        // builder carries mutable state and is meant for one query.
        return new SPARQLBuilder();
    }
}
