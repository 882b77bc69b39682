/*
 * Records which term map supplies each query term over one base relational node, keeping the
 * pairings in insertion order. Constraints, meaning constant query terms, and variable bindings
 * are exposed as filtered views over the same list. copy and mergeMappings let callers branch an
 * instance and combine instances, and toString treats the first pairing as the subject.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import eu.raltefen.api.mapping.TermMap;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;

/**
 * Associates term maps with their corresponding query terms.
 */
class MappingInstance {

    /**
     * Insertion order matters: toString labels element 0 as the subject.
     */
    private final List<TermMapping> mTermMappings = new LinkedList<>();
    private final RelNode mBaseRelNode;
    /**
     * Filled by callers directly; copy carries it over, but mergeMappings does not.
     */
    Set<TermMap> mMappedPredicates = new HashSet<>();

    public MappingInstance(final RelNode theBaseRelNode) {
        this.mBaseRelNode = Preconditions.checkNotNull(theBaseRelNode);
    }

    public void mapTerm(final TermMap theTermMap, final QueryTerm theTerm) {
        this.mTermMappings.add(TermMapping.create(theTermMap, theTerm, false));
    }

    public void mapTerm(final TermMap theTermMap, final QueryTerm theTerm, boolean theNullable) {
        this.mTermMappings.add(TermMapping.create(theTermMap, theTerm, theNullable));
    }

    /**
     * Appends the other instance's pairings after this one's; the other instance's base node and
     * mapped predicates are not carried over.
     */
    public void mergeMappings(final MappingInstance theInstance) {
        this.mTermMappings.addAll(theInstance.mTermMappings);
    }

    public RelNode getRelNode() {
        return mBaseRelNode;
    }

    /**
     * The new lists are independent of this instance's lists, so later additions to either do not
     * show in the other; the TermMapping objects themselves are shared, and their fields are
     * final.
     */
    public MappingInstance copy() {
        MappingInstance aNewInstance = new MappingInstance(this.mBaseRelNode);
        aNewInstance.mTermMappings.addAll(this.mTermMappings);
        aNewInstance.mMappedPredicates.addAll(this.mMappedPredicates);
        return aNewInstance;
    }

    /**
     * Iterables.filter returns a lazy view, so pairings added after this call still appear when
     * the result is iterated.
     */
    public Iterable<TermMapping> getConstraints() {
        return Iterables.filter(this.mTermMappings, tm -> tm.mQueryTerm.isConstant());
    }

    public Iterable<TermMapping> getVarBindings() {
        return Iterables.filter(this.mTermMappings, tm -> tm.mQueryTerm.isVariable());
    }

    @Override
    public String toString() {
        if (this.mTermMappings.isEmpty()) {
            return String.format("Empty mapping instance, RelNode=%s", this.mBaseRelNode);
        }

        TermMapping aSubjectMapping = mTermMappings.get(0);
        StringBuilder aSb = new StringBuilder("MappingInstance(subj=").append(aSubjectMapping.toString()).append("): [");
        aSb.append(mTermMappings.stream().skip(1).map(m -> String.format("(%s)", m.toString()))
                           .collect(Collectors.joining(", ")));
        aSb.append("]");

        return aSb.toString();
    }

    /**
     * An immutable pairing of a term map with a query term, plus a flag that marks the pairing as
     * nullable.
     */
    public static class TermMapping {
        final TermMap mTermMap;
        final QueryTerm mQueryTerm;
        final boolean mNullable;

        private TermMapping(final TermMap theTermMap, final QueryTerm theQueryTerm, final boolean theNullable) {
            this.mTermMap = theTermMap;
            this.mQueryTerm = theQueryTerm;
            this.mNullable = theNullable;
        }

        public static TermMapping create(final TermMap theTermMap, final QueryTerm theQueryTerm, final boolean theNullable) {
            return new TermMapping(theTermMap, theQueryTerm, theNullable);
        }

        @Override
        public String toString() {
            StringBuilder aString = new StringBuilder();
            aString.append(mQueryTerm.toString())
                    .append(" -> ")
                    .append(R2RMLUtils.termMapToString(mTermMap));

            if (mNullable) {
                aString.append(" <nullable>");
            }

            return aString.toString();
        }
    }
}
