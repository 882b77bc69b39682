/*
 * Holds one R2RML triples map, made of a relational query, a subject term map and a multimap from
 * predicate maps to object maps, and writes it back out as R2RML statements. toRdf asks each term
 * map to describe itself against the query's RelNode and puts each predicate/object pair under its
 * own blank node. It describes the logical table either as a quoted table name or as SQL generated
 * for the query. Equality and hashing compare the query through its string form, and the generated
 * resource identifier is derived from that hash.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents an R2RML Triples Map.
 */
public class TriplesMap {

    /**
     * Ordering looks at the subject map first and breaks ties by the query's natural ordering;
     * predicate-object maps play no part.
     */
    public static Comparator<TriplesMap> COMPARATOR = Comparator.comparing(TriplesMap::getSubjectMap).thenComparing(TriplesMap::getQuery);

    /**
     * The relational query backing this triples map.
     */
    private final RelQuery mQuery;

    /**
     * The subject for this triples map
     */
    private final PrimitiveTermMap mSubjectMap;

    /**
     * A mapping from predicate maps to object maps.
     */
    private final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> mPredicateObjectMaps;

    /**
     * The multimap is stored as passed, so any later change the caller makes to it shows through
     * the getter, equals, hashCode and the generated identifier.
     */
    public TriplesMap(RelQuery theQuery, PrimitiveTermMap theSubjectMap, SetMultimap<PrimitiveTermMap, PrimitiveTermMap> thePredicateObjectMaps) {
        mQuery = theQuery;
        mSubjectMap = theSubjectMap;
        mPredicateObjectMaps = thePredicateObjectMaps;
    }

    public RelQuery getQuery() {
        return mQuery;
    }

    public PrimitiveTermMap getSubjectMap() {
        return mSubjectMap;
    }

    public SetMultimap<PrimitiveTermMap, PrimitiveTermMap> getPredicateObjectMaps() {
        return mPredicateObjectMaps;
    }

    @Override
    public int hashCode() {
        // The query is hashed through its string form to match equals, which compares query
        // strings rather than query objects.
        return Objects.hashCode(String.valueOf(mQuery), mSubjectMap, mPredicateObjectMaps);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this)
            return true;

        if (theObj == null)
            return false;

        if (theObj instanceof TriplesMap) {
            TriplesMap aTriplesMap = (TriplesMap) theObj;
            return mQuery.toString().equals(aTriplesMap.mQuery.toString()) && mSubjectMap.equals(aTriplesMap.mSubjectMap) && mPredicateObjectMaps.equals(aTriplesMap.mPredicateObjectMaps);
        }

        return false;

    }

    @Override
    public String toString() {
        return String.format("TriplesMap(subj=%s, relNode=%s)", mSubjectMap, mQuery);
    }

    public Set<Statement> toRdf(VegaSqlDialect theDialect, final boolean theCharsetHandling) {
        // The triples map resource is named by rdfId, so equal maps serialize under the same
        // identifier.
        final ResourceBuilder builder = new GraphBuilder().instance((com.drasator.stark.Resource) rdfId(), R2RMLUtils.RR.TriplesMap);
        builder.addProperty(R2RMLUtils.RR.subjectMap, mSubjectMap.toRdf(getQuery().getRelNode(), theDialect));


        // Each multimap entry gets its own blank node, so a predicate with two objects yields two
        // predicateObjectMap nodes.
        mPredicateObjectMaps.entries().stream()
                .map(e -> new GraphBuilder().bnode()
                                        .addProperty(R2RMLUtils.RR.predicateMap, e.getKey().toRdf(getQuery().getRelNode(), theDialect))
                                        .addProperty(R2RMLUtils.RR.objectMap, e.getValue().toRdf(getQuery().getRelNode(), theDialect)))
                .forEach(pom -> builder.addProperty(R2RMLUtils.RR.predicateObjectMap, pom));

        final ResourceBuilder logicalTable = new GraphBuilder().bnode();
        // A RelNode without a table is written as generated SQL; otherwise each part of the
        // qualified table name is quoted by the dialect and the parts are joined with dots.
        if (getQuery().getRelNode().getTable() == null) {
            logicalTable.addProperty(R2RMLUtils.RR.sqlQuery, theDialect.generateSql(getQuery().getRelNode(), theCharsetHandling));
        } else {
            logicalTable.addProperty(R2RMLUtils.RR.tableName, getQuery().getRelNode().getTable().getQualifiedName().stream().map(theDialect.getCalciteDialect()::quoteIdentifier).collect(Collectors.joining(".")));
        }
        builder.addProperty(R2RMLUtils.RR.logicalTable, logicalTable);

        return builder.graph();
    }

    IRI rdfId() {
        // The identifier is "mapping-" plus the absolute hash code, placed in the GENERATED
        // namespace, so it changes whenever the query string, the subject map or the
        // predicate-object maps change.
        return Values.iri(DrasatorMappingVocabulary.GENERATED.toString(), "mapping-" + Math.abs(hashCode()));
    }
}
