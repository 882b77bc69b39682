/*
 * Groups a relational query with a subject term map and a multimap from predicate maps to object
 * maps, and serializes the group as an RDF description of an R2RML triples map. toRdf writes every
 * term map against the query's RelNode, so template placeholders name that node's columns. The
 * logical table is emitted either as a table name or as generated SQL. Equality and hashing use
 * all three parts, and the generated identifier derives from hashCode.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.google.common.base.Objects;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Set;
import java.util.stream.Collectors;

public class TriplesMap {
    private final RelQuery mQuery;

    private final PrimitiveTermMap mSubjectMap;

    /**
     * A predicate map may have several object maps; each entry becomes its own predicate-object
     * node.
     */
    private final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> mPredicateObjectMaps;

    public TriplesMap(RelQuery theQuery, PrimitiveTermMap theSubjectMap,
            SetMultimap<PrimitiveTermMap, PrimitiveTermMap> thePredicateObjectMaps) {
        super();

        this.mQuery = theQuery;
        this.mSubjectMap = theSubjectMap;
        this.mPredicateObjectMaps = thePredicateObjectMaps;
    }

    public RelQuery getQuery() {
        return this.mQuery;
    }

    public PrimitiveTermMap getSubjectMap() {
        return this.mSubjectMap;
    }

    public SetMultimap<PrimitiveTermMap, PrimitiveTermMap> getPredicateObjectMaps() {
        return this.mPredicateObjectMaps;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.mQuery, this.mSubjectMap, this.mPredicateObjectMaps);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof TriplesMap) {
            TriplesMap aTriplesMap = (TriplesMap) theObj;

            return this.mQuery.equals(aTriplesMap.mQuery)
                    && this.mSubjectMap.equals(aTriplesMap.mSubjectMap)
                    && this.mPredicateObjectMaps.equals(aTriplesMap.mPredicateObjectMaps);
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format("TriplesMap(subj=%s, relNode=%s)", this.mSubjectMap, this.mQuery);
    }


    public Set<Statement> toRdf(VegaSqlDialect theDialect, boolean theCharsetHandling) {
        // The root resource is typed as a TriplesMap under the identifier from rdfId.
        final ResourceBuilder builder = new GraphBuilder()
                .instance(rdfId(), RR.TriplesMap);

        builder.addProperty(RR.subjectMap, this.mSubjectMap.toRdf(getQuery().getRelNode(), theDialect));

        // One blank node per predicate/object entry, each holding both serialized term maps.
        this.mPredicateObjectMaps.entries().stream()
                .map(e -> new GraphBuilder()
                        .bnode()
                        .addProperty(RR.predicateMap, e.getKey().toRdf(getQuery().getRelNode(), theDialect))
                        .addProperty(RR.objectMap, e.getValue().toRdf(getQuery().getRelNode(), theDialect)))
                .forEach(pom -> builder.addProperty(RR.predicateObjectMap, pom));

        final ResourceBuilder logicalTable = new GraphBuilder().bnode();

        // A RelNode without a table is emitted as SQL text; otherwise the qualified name parts are
        // quoted and joined with dots, e.g. parts s and t become quoted s, a dot, quoted t.
        if (getQuery().getRelNode().getTable() == null) {
            logicalTable.addProperty(RR.sqlQuery, theDialect.generateSql(getQuery().getRelNode(), theCharsetHandling));
        }
        else {
            logicalTable.addProperty(RR.tableName, getQuery().getRelNode().getTable().getQualifiedName().stream()
                    .map(theDialect.getCalciteDialect()::quoteIdentifier)
                    .collect(Collectors.joining(".")));
        }

        builder.addProperty(RR.logicalTable, logicalTable);

        return builder.graph();
    }

    // identifier derived from the hash code, so distinct maps may share it
    IRI rdfId() {
        // The name is "mapping-" followed by the absolute hash code, so equal triples maps get the
        // same IRI.
        return Values.iri(DrasatorMappingVocabulary.GENERATED.toString(), "mapping-" + Math.abs(hashCode()));
    }
}
