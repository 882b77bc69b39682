package com.selrobex.drasator.analytics.services;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.openrdf.model.IRI;

/**
 * <p> Storage class for holding the encoded parameters and settings for a model definition. </p>
 */
public class ModelParameters {

    /**
     * Repeated predicates keep every value in insertion order; first() and sub() depend on that
     * order.
     */
    private final ListMultimap<IRI, QueryTerm> mParameters;

    /**
     * Nested parameter sets, keyed by the variable that appears as a parameter's value.
     */
    private final Map<Variable, ModelParameters> mSubParameters;

    /**
     * Both maps are stored as passed. add() writes into the given multimap, so it must be mutable.
     */
    public ModelParameters(final ListMultimap<IRI, QueryTerm> parameters, final Map<Variable, ModelParameters> subParameters) {
        mParameters = parameters;
        mSubParameters = subParameters;
    }

    /**
     * With the empty map, sub() always returns empty.
     */
    public ModelParameters(final ListMultimap<IRI, QueryTerm> parameters) {
        this(parameters, Collections.emptyMap());
    }

    public ModelParameters() {
        this(LinkedListMultimap.create());
    }

    /**
     * Accessor for all encoded predicates
     * @return A Set of the embedded predicates
     */
    public Set<IRI> predicates() {
        return mParameters.keySet();
    }

    public void add(IRI predicate, QueryTerm object) {
        mParameters.put(predicate, object);
    }
    /**
     * Check if the predicate is contained in the set model parameters
     *
     * @param predicate The predicate to check for
     * @return true if the predicate is contained
     */
    public boolean contains(IRI predicate){
        return mParameters.containsKey(predicate);
    }

    /**
     * Retrieves the list of query terms for the given predicate
     *
     * @param param The predicate to find values for
     * @return List of query terms for the parameter
     */
    public List<QueryTerm> get(IRI param) {
        return mParameters.get(param);
    }

    /**
     * Retrieves the optional model parameters for the provided predicate
     *
     * @param param The predicate to find subparameters for
     * @return The subparameter, if any, for the given predicate
     */
    public Optional<ModelParameters> sub(IRI param) {
        // Only the first value of param is looked up. A value with no nested set gives null from
        // the map, which map() turns into an empty Optional.
        return first(param).map(mSubParameters::get);
    }

    /**
     * Retrieves the first value of the parameter
     *
     * @param param The predicate to find the value for
     * @return The first parameter value, if any, for the given predicate
     */
    public Optional<QueryTerm> first(IRI param) {
        // A multimap returns an empty list, not null, for an absent key, so the size check
        // decides.
        List<QueryTerm> aTerms = get(param);
        if (aTerms != null && aTerms.size() > 0) {
            return Optional.of(aTerms.get(0));
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "ModelParameters" + this.mParameters;
    }
}
