/*
 * Base for relational queries that pair a Calcite RelNode with bindings from variable ids to term
 * maps, and keeps the builder context used for metadata lookups and variable names. join converts
 * this query to a conjunctive query and hands it to RelQuery.join. The distinctness check asks
 * Calcite metadata about the bound columns. replaceRelNode and toThreadLocalQuery build a
 * SimpleRelQuery that keeps the same bindings. Equality is decided by compareTo.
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
        return RelQuery.join(ConjunctiveQueries.toCq(mRelBldCtx, this), other);
    }

    @Override
    public boolean solutionsDistinctForVars(Set<Integer> vars) {
        // Collects the field index of every field reference in the term maps of the requested
        // variables; for example, variable 1 bound to a term map that refers to fields 0 and 2
        // gives the bits {0, 2}.
        ImmutableBitSet.Builder fields = ImmutableBitSet.builder();
        getVarBindings().entrySet().stream()
            .filter(e -> vars.contains(e.getKey()))
            .map(Map.Entry::getValue)
            .map(TermMap::getFieldRefs)
            .flatMap(Collection::stream)
            .map(FieldRef::getField)
            .forEach(fields::set);
        Boolean result = mRelBldCtx.metadataQuery(mq -> mq.areColumnsUnique(getRelNode(), fields.build()));
        // Calcite returns null when it cannot decide, and that case is treated as not distinct.
        return result != null ? result : false;
    }

    @Override
    public String toString() {
        // The output is "RelNode=", a newline and the plan, then "Vars=" followed by the bindings
        // on a new line, or by nothing when there are no bindings.
        return String.format("RelNode=%n%sVars=%s",
                RelOptUtil.toString(getRelNode()),
                getVarBindings().size() == 0 ? "" : ("\n" + getBindingsString())
        );
    }

    @Override
    public String getBindingsString() {
        // Gives one line per binding in the form "?name <- termMap", with the name looked up in
        // the builder context.
        return getVarBindings()
            .entrySet()
            .stream()
            .map(e -> String.format("?%s <- %s", mRelBldCtx.getVarName(e.getKey()), e.getValue()))
            .collect(Collectors.joining("\n"));
    }

    @Override
    public RelQuery replaceRelNode(RelNode r) {
        return new SimpleRelQuery(mRelBldCtx, r, getVarBindings(), getAssuredVars());
    }

    @Override
    public RelQuery clearBindings() {
        throw new UnsupportedOperationException();
    }

    public RelQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
        // Applies f to the current node and attaches the result to the given context, keeping this
        // query's bindings.
        return new SimpleRelQuery(theRelBldCtx, f.apply(getRelNode()), getVarBindings());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RelQuery) {
            return compareTo((RelQuery) obj) == 0;
        } else {
            return false;
        }
    }
}
