/*
 * Stores variable bindings collected from JSON as a tree: each node holds a multimap from variable
 * to bindings, its children grouped by the spec path they came from, and a parent link. addChild
 * adds one node per nested element, so the list under one path holds every element of an array or
 * wildcard map. Lookups combine a node's own bindings with nested elements under other paths at
 * the same level and then with the parent's, skipping the path the query came from. unbind prunes
 * variables and drops nodes left empty.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.virtual.vega.json.BindingsTuple.Binding;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(BindingsNode.class);

    private final PathBindingSpec path;
    /**
     * Not final because unbind replaces it with a rebuilt map.
     */
    private Map<PathBindingSpec, List<BindingsNode>> nested_bindings;
    private final Multimap<Integer, Binding> bindings;
    private final BindingsNode parent;

    private BindingsNode(PathBindingSpec thePath, Map<PathBindingSpec, List<BindingsNode>> nested_bindings, Multimap<Integer, Binding> bindings, BindingsNode theParent) {
        this.path = thePath;
        this.nested_bindings = nested_bindings;
        this.bindings = bindings;
        this.parent = theParent;
    }

    public BindingsNode(BindingsNode theParent, PathBindingSpec thePath) {
        this(thePath, new HashMap<>(), HashMultimap.create(), theParent);
    }

    public void bind(Integer var, ValueOrError val) {
        bind(var, new Binding(val, false));
    }

    public void bind(Integer var, Binding val) {
        LOGGER.debug("Binding {} to {}", var, val);
        bindings.put(var, val);
    }

    /**
     * Copies only the bindings, with no parent, path or children, so later binds on this node do
     * not reach the copy.
     */
    public BindingsNode local() {
        return new BindingsNode(null, new HashMap<>(), HashMultimap.create(bindings), null);
    }

    /**
     * Returns true once the node has neither bindings nor nested nodes; the parent then drops it,
     * and removes any path whose list becomes empty.
     */
    public boolean unbind(Set<Integer> vars) {
        vars.forEach(bindings::removeAll);
        nested_bindings = nested_bindings.entrySet().stream()
            .map(Pair.fromMapEntry())
            .map(Pair.liftOverSecond(l -> l.stream().filter(b -> !b.unbind(vars)).collect(Collectors.toList())))
            .filter(p -> !p.second.isEmpty())
            .collect(Pair.toMap());
        return bindings.isEmpty() && nested_bindings.isEmpty();
    }

    public BindingsNode addChild(PathBindingSpec path) {
        BindingsNode newNode = new BindingsNode(this, path);
        if (!nested_bindings.containsKey(path)) {
            nested_bindings.put(path, new LinkedList<>());
        }
        nested_bindings.get(path).add(newNode);
        return newNode;
    }

    public Stream<ValueOrError> getBindings(int var) {
        return getBindings(var, true, this.path);
    }

    /**
     * Local bindings shadow everything: if this node binds var, nested and parent bindings are not
     * consulted. Nested search never climbs up, and the parent is searched excluding this node's
     * path so siblings under the same path are not mixed in.
     */
    private Stream<ValueOrError> getBindings(int var, boolean includeParent, PathBindingSpec excludeSiblings) {
        if (bindings.containsKey(var)) {
            return bindings.get(var).stream().map(Binding::val);
        }
        Stream<ValueOrError> nested = nested_bindings.entrySet().stream()
            .filter(kv -> !kv.getKey().equals(excludeSiblings)) // Find bindings in nested elements at this level
            .map(Map.Entry::getValue).flatMap(Collection::stream)
            .flatMap(bt -> bt.getBindings(var, false, excludeSiblings));
        if (parent != null && includeParent) {
            return Stream.concat(nested, parent.getBindings(var, true, path));
        }
        return nested;
    }

    public Set<BindingsTuple> getBindingsTuples(Set<Integer> vars) {
        return getBindingsTuples(vars, true, false, this.path);
    }

    /**
     * Builds every combination of bindings for vars. Local matches are projected into tuples; then
     * one node is chosen from each nested list and their tuples are multiplied onto localTuples,
     * so paths holding 2 and 3 nodes give 6 combinations. Variables seen in none of the nested
     * tuples are resolved in the parent and multiplied in.
     */
    private Set<BindingsTuple> getBindingsTuples(Set<Integer> vars, boolean includeParent, boolean isNestedNode, PathBindingSpec excludeSiblings) {
        if (vars.isEmpty()) {
            // The single empty tuple is the identity of product, so no variables yields one empty
            // combination.
            return BindingsTuple.SINGLETON;
        }
        // Find assignments involving local bindings
        Set<Integer> localVars = Sets.intersection(bindings.keySet(), vars);
        Set<BindingsTuple> localTuples = BindingsTuple.project(bindings, localVars, isNestedNode);
        Set<Integer> remainingVars = new HashSet<>(Sets.difference(vars, localVars));

        Set<Integer> observedVars = new HashSet<>();

        Set<List<BindingsNode>> bindingsSets = nested_bindings.entrySet().stream()
            .filter(kv -> !kv.getKey().equals(excludeSiblings)) // Find bindings in nested elements at this level
            .map(Map.Entry::getValue).collect(Collectors.toSet());
        // Optimization to avoid iterating over all possible combinations of nested elements when there are no bindings:
        bindingsSets = bindingsSets.stream().filter(l -> l.stream().anyMatch(bn -> !bn.bindings.isEmpty()))
            .map(l -> l.stream().filter(bn -> !bn.bindings.isEmpty()).collect(Collectors.toList())).collect(Collectors.toSet());

        Set<BindingsTuple> resultTuples = Lists.cartesianProduct(new ArrayList<>(bindingsSets)).stream().flatMap(nestedCombos ->
            nestedCombos.stream().map(bt -> bt.getBindingsTuples(remainingVars, false, true, excludeSiblings))
                .peek(tuples -> {
                    // Records variables seen in any nested combination; collect consumes the
                    // stream before observedVars is read below.
                    tuples.stream().map(BindingsTuple::getTuple).map(Map::keySet).forEach(observedVars::addAll);
                })
                .reduce(localTuples, BindingsTuple::product).stream()
        ).collect(Collectors.toSet());
        // Variables still unresolved are looked up in the parent

        final Set<Integer> parentVars = new HashSet<>(Sets.difference(remainingVars, observedVars));
        if (parent != null && includeParent && !parentVars.isEmpty()) {
            resultTuples = BindingsTuple.product(parent.getBindingsTuples(parentVars, true, false, excludeSiblings), resultTuples);
        }

        return resultTuples;
    }

    /**
     * Both the key set and the union are live Guava views, not copies.
     */
    public Set<Integer> getNonNestedVars() {
        if (parent == null) {
            return bindings.keySet();
        }
        return Sets.union(bindings.keySet(), parent.getNonNestedVars());
    }

    public PathBindingSpec getPath() {
        return path;
    }

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * Prints bindings one per line, then each path with its indexed nested nodes indented three
     * more spaces.
     */
    private String toString(String indent) {
        StringBuilder str = new StringBuilder();
        str.append(indent).append(bindings.entries().stream().map(Object::toString).collect(Collectors.joining("\n" + indent)));
        nested_bindings.keySet().forEach((path) -> {
            str.append("\n").append(indent).append("path=").append(path);
            String nestedIndent = indent + "   ";
            for (int i = 0; i < nested_bindings.get(path).size(); i++) {
                str.append("\n").append(nestedIndent).append("[").append(i).append("]:").append("\n");
                str.append(nested_bindings.get(path).get(i).toString(nestedIndent + "   "));
            }
        });
        return str.toString();
    }

    @Override
    public int hashCode() {
        // The parent adds only its identity, avoiding hashing up the tree; equals likewise
        // requires the same parent instance.
        return Objects.hashCode(bindings, nested_bindings, System.identityHashCode(parent));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BindingsNode)) {
            return false;
        }
        BindingsNode other = (BindingsNode) obj;
        return other.parent == parent
            && Objects.equal(other.path, path)
            && other.bindings.equals(bindings)
            && other.nested_bindings.equals(nested_bindings);
    }
}
