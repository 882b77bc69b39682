/*
 * Holds the arguments of one service call: plain values per predicate in insertion order, plus at
 * most one nested parameter set per predicate. The two are stored apart. predicates, contains, get
 * and first see only plain values, while sub sees only nested sets.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.base.MoreObjects;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ServiceParameters {

    private final ListMultimap<IRI, QueryTerm> mParameters;
    private final Map<IRI, ServiceParameters > mSubParameters;


    public ServiceParameters(ListMultimap<IRI, QueryTerm> theParameters, Map<IRI, ServiceParameters > theSubParameters) {
        mParameters = theParameters;
        mSubParameters = theSubParameters;
    }

    public ServiceParameters(ListMultimap<IRI, QueryTerm> theParameters) {
        this(theParameters, Maps.newHashMap());
    }

    public ServiceParameters() {
        this(LinkedListMultimap.create());
    }

    public Set<IRI> predicates() {
        return mParameters.keySet();
    }

    /**
     * Appends and keeps duplicates; with no objects nothing is added.
     */
    public void add(IRI predicate, QueryTerm... objects) {
        mParameters.putAll(predicate, Arrays.asList(objects));
    }

    public void add(IRI predicate, ServiceParameters subParameters) {
        // A second nested set for the same predicate replaces the first.
        mSubParameters.put(predicate, subParameters);
    }

    public boolean contains(IRI predicate) {
        return mParameters.containsKey(predicate);
    }

    public List<QueryTerm> get(IRI param) {
        // Guava returns a live list for the key, empty rather than null when absent, so it
        // reflects later additions.
        return mParameters.get(param);
    }

    public Optional<ServiceParameters> sub(IRI param) {
        return Optional.ofNullable(mSubParameters.get(param));
    }

    /**
     * Gives the earliest value added for the predicate, or empty when none was added.
     */
    public Optional<QueryTerm> first(IRI param) {
        List<QueryTerm> aTerms = get(param);

        if (aTerms != null && aTerms.size() > 0) {
            return Optional.of(aTerms.get(0));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Parameters", mParameters)
                .add("SubParameters", mSubParameters)
                .toString();
    }
}
