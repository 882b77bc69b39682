/*
 * Gives relational queries built on Calcite their shared behaviour: a subclass supplies the
 * RelNode and the variable-to-term-map bindings. From those two, this class derives joins,
 * distinctness checks, printing and rebuilding as a SimpleRelQuery. Equality is decided by
 * compareTo.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.ImmutableBitSet;

public abstract class AbstractRelQuery implements RelQuery {
    protected final RelBuilderContext mRelBldCtx;

    public AbstractRelQuery(RelBuilderContext theRelBldCtx) {
        mRelBldCtx = theRelBldCtx;
    }

    @Override
    public Optional<? extends RelQuery> join(RelQuery other) {
        // Only join through a conjunctive query if the other
        // side is a simple query; otherwise let the other side handle it
        if (other instanceof SimpleRelQuery) {
            return ConjunctiveQueries.toCq(mRelBldCtx, this).join(other);
        }
        else {
            return other.join(this);
        }
    }

    @Override
    public boolean solutionsDistinctForVars(Set<Integer> vars) {
        // Collects every column referenced by the term maps of the requested variables; if those
        // columns are unique together, solutions are distinct for those variables.
        ImmutableBitSet.Builder fields = ImmutableBitSet.builder();
        getVarBindings().entrySet().stream()
                .filter(e -> vars.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .map(FieldRef::getField)
                .forEach(fields::set);
        Boolean result = mRelBldCtx.metadataQuery(mq -> mq.areColumnsUnique(getRelNode(), fields.build()));
        // A null answer from the metadata query counts as not distinct.
        return result != null && result.booleanValue();
    }

    @Override
    public String toString() {

        String varBindings = "\n" + getVarBindings().entrySet().stream()
                .map(e -> String.format(
                        "?%s <- %s",
                        mRelBldCtx.getVarName(e.getKey()),
                        e.getValue()))
                .collect(Collectors.joining("\n"));

        // Bindings print one per line after a leading newline; with no bindings the Vars part is
        // empty.
        return String.format(
                "RelNode=%n%sVars=%s",
                RelOptUtil.toString(getRelNode()),
                getVarBindings().size() == 0 ? "" : varBindings);
    }

    @Override
    public RelQuery replaceRelNode(RelNode r) {
        // The bindings are reused as they are, so r must expose the referenced fields at the same
        // positions.
        return new SimpleRelQuery(mRelBldCtx, r, getVarBindings());
    }

    @Override
    public RelQuery clearBindings() {
        throw new UnsupportedOperationException();
    }

    public RelQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
        // Rebinds the query to the given builder context and maps the RelNode through f, keeping
        // the bindings unchanged.
        return new SimpleRelQuery(theRelBldCtx, f.apply(getRelNode()), getVarBindings());
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RelQuery){
            // Any RelQuery is compared through compareTo; other objects are never equal.
            return compareTo((RelQuery)obj) == 0;
        }
        else{
            return false;
        }
    }

}
