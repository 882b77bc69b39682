package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple delegate to a DBMS sub-query relNode that can be used in place of an entire CQs joins
 */
public class SimpleRelQuery extends AbstractRelQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelQuery.class);

    private final RelNode mRelNode;

    private final ImmutableMap<Integer, TermMap> mVarBindings;

    public SimpleRelQuery(RelBuilderContext theRelBldCtx,
                          RelNode theRelNode,
                          Map<Integer, TermMap> theVarBindings) {
        super(theRelBldCtx);
        mRelNode = theRelNode;
        // The copy is sorted by key and isolated from later changes to the caller's map.
        mVarBindings = ImmutableSortedMap.copyOf(theVarBindings, Comparator.comparing(Function.identity(), Integer::compareTo));
    }


    @Override
    public RelNode getRelNode() {
        return mRelNode;
    }

    /**
     * get a copy of all of the termMaps bound to this {@link RelQuery} .
     *
     * @return map of termMap variable to representative termMap
     * @apiNote variables that are elided might not be represented in the termMap return value.
     */
    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return mVarBindings;
    }

    /**
     * this is identically to the cq version, simply substituting {@link #mVarBindings} with result
     *
     * @apiNote the use of {@link RelBuilder} could become more complete here to actually do the proper filtering element,
     * but it is unclear that this actually  enhances the resolution of anything.
     */
    @Override
    public RelQuery unbind( int var ) {
        // Unbinding a variable that is not bound leaves the same bindings.
        return new SimpleRelQuery(mRelBldCtx, mRelNode, Maps.filterKeys(mVarBindings, key -> key != var));
    }

    /**
     * this is identically to the cq version, since the scope is already packaged, even if this was an optimized join,
     * we don't care.
     * @apiNote the use of {@link RelBuilder} could become more complete here to actually do the proper filtering element,
     * but it is unclear that this actually enhances the resolution of anything.
     */
    @Override
    public Optional<RelQuery> bind(int var, TermMap tm, boolean allowNull) {

        // Wraps this query as a CQ and delegates, so the result is never a SimpleRelQuery.
        return ConjunctiveQueries.toCq(mRelBldCtx, this).bind(var, tm, allowNull);

    }

    /**
     * this is identical to the cq version, since the scope is already packaged, even if this was an optimized join, we don't care.
     * @apiNote the use of {@link RelBuilder} could become more complete here to actually do the proper filtering element, but
     * it is unclear that this actually improves the resolution of anything.
     */
    @Override
    public Optional<RelQuery> constrain( TermMap tm, Value val ) {
        return ConjunctiveQueries.toCq(mRelBldCtx, this).constrain(tm, val);
    }

    @Override
    public boolean isEmptyGuaranteed() {
        // Never reports guaranteed emptiness, even if the rel node yields no rows.
        return false;
    }


    @Override
    public int compareTo(RelQuery o) {
        // For another class, defer to that class's compareTo and negate the result to keep the
        // order antisymmetric. This relies on the other class not deferring back.
        if (!o.getClass().equals(this.getClass())) {
            // call the version in the other side
            return o.compareTo(this) * -1;
        }

        // The variables of both queries are checked, in ascending order, and the first difference
        // decides. A bound variable sorts after a missing one, and differing bindings compare by
        // toString.
        int c = Stream.concat(mVarBindings.keySet().stream(), o.getRawVarBindings().keySet().stream()).distinct().sorted().map(var -> {
            TermMap thisBinding = mVarBindings.get(var);
            TermMap otherBinding = o.getRawVarBindings().get(var);
            if ((thisBinding != null && otherBinding == null)) {
                return 1;
            }

            if (thisBinding == null && otherBinding != null) {
                return -1;
            }

            if (!mVarBindings.get(var)
                             .equals(otherBinding)) {
                return thisBinding.toString()
                                  .compareTo(otherBinding.toString());

            }

            return 0;

        })
                          .filter(comp -> 0 != comp)
                          .findFirst()
                          .orElse(0);
        if (c != 0) {
            return c;
        }
        // Ties are broken by the rel node digest string.
        return this.getRelNode().getDigest().compareTo(o.getRelNode().getDigest());
   }
}


// SimpleRelQuery
