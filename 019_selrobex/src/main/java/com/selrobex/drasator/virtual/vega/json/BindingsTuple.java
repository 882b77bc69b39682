/*
 * Represents one assignment of bindings to variables and combines such assignments. product merges
 * each tuple of one set with each tuple of another, and project turns a multimap of bindings into
 * every single-choice tuple for the chosen variables. A set holding one empty tuple is the
 * identity for product.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A BindingsTuple is a tuple containing bindings for one or more variables.
 */
public class BindingsTuple {
    private static final Logger LOGGER = LoggerFactory.getLogger(BindingsTuple.class);
    
    /**
     * Both the value and the nested flag take part in equality, so one value bound nested and not
     * nested counts as two bindings.
     */
    public static class Binding {
        public final static Binding ERROR = new Binding(ValueOrError.Error, false);

        public final ValueOrError val;
        public final boolean nested;

        public Binding(ValueOrError val, boolean nested) {
            this.val = val;
            this.nested = nested;
        }

        public ValueOrError val() { return val; }
        public boolean isNested() { return nested; }

        /**
         * Returns this instance when the flag already matches, avoiding a copy.
         */
        public Binding toNested(boolean isNested) {
            return nested == isNested ? this : new Binding(val, isNested);
        }

        @Override
        public String toString() {
            if (val.isError()) {
                return "ERROR";
            }
            return Value.lex(val.value());
        }

        @Override
        public int hashCode() {
            return Objects.hash(val, nested);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Binding)) {
                return false;
            }
            Binding other = (Binding) obj;
            return nested == other.nested && Objects.equals(val, other.val);
        }
    }

    public static final Set<BindingsTuple> SINGLETON = Collections.singleton(new BindingsTuple());

    private final Map<Integer, Binding> tuple;

    /**
     * Creates an empty BindingsTuple (i.e. no bound variables).
     */
    public BindingsTuple() {
        this(new HashMap<>());
    }

    public BindingsTuple(Map<Integer, Binding> theTuple) {
        this.tuple = theTuple;
    }

    /**
     * For a variable present in both, the other tuple's binding wins.
     */
    public BindingsTuple merge(BindingsTuple other) {
        Map<Integer, Binding> merged = new HashMap<>();
        merged.putAll(this.tuple);
        merged.putAll(other.tuple);
        return new BindingsTuple(merged);
    }

    public Map<Integer, Binding> getTuple() { return tuple; }

    @Override
    public String toString() {
        return tuple.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tuple);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof BindingsTuple)) {
            return false;
        }
        BindingsTuple other = (BindingsTuple) obj;
        return other.tuple.equals(this.tuple);
    }

    static Set<BindingsTuple> product(Set<BindingsTuple> x, Set<BindingsTuple> y) {
        // An empty set is treated like SINGLETON and returns the other operand. E.g. {{1:a},{1:b}}
        // times {{2:c}} gives {{1:a,2:c},{1:b,2:c}}.
        if(x.isEmpty() || x.equals(BindingsTuple.SINGLETON)) {
            return y;
        } else if(y.isEmpty() || y.equals(BindingsTuple.SINGLETON)) {
            return x;
        } else {
            Set<BindingsTuple> product = new HashSet<>();
            x.forEach(tx -> {
                y.forEach(ty -> {
                    product.add(tx.merge(ty));
                });
            });
            return product;
        }
    }

    /**
     * Each variable yields a set of one-entry tuples and the sets are multiplied, e.g. var 1 bound
     * to a and b and var 2 to c gives {1:a,2:c} and {1:b,2:c}; variables absent from bindings are
     * ignored, and none at all gives SINGLETON.
     */
    public static Set<BindingsTuple> project(Multimap<Integer, Binding> bindings, Set<Integer> vars, boolean nested) {
        return Sets.intersection(bindings.keySet(), vars).stream().map(var -> {
            return bindings.get(var).stream().map(val -> {
                return new BindingsTuple(
                    ImmutableMap.of(var, val.toNested(nested))
                );
            }).collect(Collectors.toSet());
        }).reduce(BindingsTuple.SINGLETON, BindingsTuple::product);
    }

    public static Set<Integer> vars(Set<BindingsTuple> tuples) {
        return tuples.stream().map(BindingsTuple::getTuple).map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
    }
}
