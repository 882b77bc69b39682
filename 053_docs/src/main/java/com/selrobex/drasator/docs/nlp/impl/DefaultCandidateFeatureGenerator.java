/*
 * Proposes entities for a mention by running a full-text match of the mention's text against label
 * properties in the database. Matching subjects are grouped with their lowercased labels. Each
 * subject becomes a CandidateMention whose features IDLabelDistance computes from those labels
 * with the configured string distance. Contexts, label properties and distance start from
 * IDLabelDistance defaults and can be changed through setters. Threshold and limit start as null,
 * which means a threshold of 0.0 and no cap.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.nlp.CandidateGenerator;
import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.utils.SPARQLUtils;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;
import org.apache.lucene.search.spell.StringDistance;

public class DefaultCandidateFeatureGenerator implements CandidateGenerator {
    /**
     * The first %s receives the dataset clause built from the contexts, and the second receives
     * the union of label patterns built from the label properties. The FILTER drops any ?subj that
     * is already the object of a hasEntity statement, such as the mention resources addEntity
     * writes. Ordering by descending score lets the limit keep the best matches.
     */
    private static final String QUERY =
            "SELECT *\n" +
            "%s\n" +
            "WHERE {\n" +
            "%s\n" +
            "(?obj ?score) <" + DrasatorPropertyFunctions.textMatch + "> (?query ?threshold) .\n" +
            "FILTER NOT EXISTS { [] <" + BitesVocabulary.hasEntity + "> ?subj }\n" +
            "}\n" +
            "ORDER BY DESC(?score)";

    private Double mThreshold;
    private Integer mLimit;
    private IRI[] mContexts;
    private IRI[] mLabelProperties;
    private StringDistance mStringDistance;
    private final Connection mConnection;

    public DefaultCandidateFeatureGenerator(Connection theConnection) {
        mConnection = theConnection;
        mContexts = IDLabelDistance.DEFAULT_CONTEXTS;
        mLabelProperties = IDLabelDistance.DEFAULT_LABEL_PROPERTIES;
        mStringDistance = IDLabelDistance.DEFAULT_STRING_DISTANCE;
    }

    public Double getThreshold() {
        return mThreshold;
    }

    public Integer getLimit() {
        return mLimit;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public IRI[] getLabelProperties() {
        return mLabelProperties;
    }

    public IRI[] getContexts() {
        return mContexts;
    }

    public StringDistance getStringDistance() {
        return mStringDistance;
    }

    public void setThreshold(Double theThreshold) {
        mThreshold = theThreshold;
    }

    public void setLimit(Integer theLimit) {
        mLimit = theLimit;
    }

    public void setLabelProperties(IRI... theLabelProperties) {
        // An empty array is rejected, because the label union would then have no property to match
        // on.
        Preconditions.checkArgument(theLabelProperties.length > 0, "At least one label property needed");
        mLabelProperties = theLabelProperties;
    }

    public void setContexts(IRI... theContexts) {
        mContexts = theContexts;
    }

    public void setStringDistance(StringDistance theStringDistance) {
        mStringDistance = theStringDistance;
    }

    @Override
    public List<CandidateMention> apply(Span theSpan) {
        String aQueryStr = String.format(QUERY, SPARQLUtils.from(mContexts), SPARQLUtils.union(mLabelProperties));
        SelectQuery aQuery = mConnection.select(aQueryStr, "tag:drasator:api:");
        // Escaping makes Lucene query-syntax characters in the mention text match literally
        // instead of acting as operators.
        aQuery.parameter("query", QueryParserUtil.escape(theSpan.text()));
        aQuery.parameter("threshold", mThreshold != null ? mThreshold : 0.0);

        // A HashMultimap stores each entity-label pair once, even if the query returns it several
        // times.
        Multimap<Resource, String> aCandidates = HashMultimap.create();
        try (SelectQueryResult aRes = aQuery.execute()) {
            while (aRes.hasNext()) {
                BindingSet aBindings = aRes.next();
                Resource aEntity = (Resource) aBindings.get("subj");
                String aLabel = Value.lex(aBindings.get("obj")).toLowerCase();
                aCandidates.put(aEntity, aLabel);
                // The limit counts entity-label pairs, not entities. For example, with a limit of
                // 2, the rows (e1,"a") and (e1,"b") stop the loop with only one candidate.
                if (mLimit != null && aCandidates.size() >= mLimit) {
                    break;
                }
            }
        }

        // Candidates come out in the multimap's key order, not in score order. Each one gets
        // features from all of its collected labels.
        return aCandidates.keySet().stream().map(aEntity -> {
            CandidateMention aCandidate = new CandidateMention(theSpan, aEntity);
            IDLabelDistance.addFeatures(mStringDistance, aCandidate, aCandidates.get(aEntity).stream());
            return aCandidate;
        }).collect(Collectors.toList());

    }
}
