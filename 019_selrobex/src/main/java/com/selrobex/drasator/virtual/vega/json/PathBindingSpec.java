/*
 * Builds and holds a tree that maps JSON path elements to the variables they bind. treeOf inserts
 * each variable's path through addPathToTree, which dispatches on the element type to
 * addObjectToTree for inner nodes or addScalarToTree for leaves. On the way back up, every node
 * collects the variables bound in its subtree plus any expression target whose inputs are all
 * among them. The finished tree is wrapped under an object-element root, and also under an array
 * root when requested. Nodes compare by identity, and printTree logs the tree at debug level.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a given path in a JSON doc, which optionally produces a bound value for a var.
 * <br>
 * Each node in the path tree represents a particular JSON path element in the {@link #children} map.
 * At any given node there may be:
 * <ul>
 *     <li>one child representing the key of a mapping</li>
 *     <li>N named children, for each particular field name</li>
 *     <li>one wildcard child, matching any field</li>
 *     <li>zero or one child for array-accesses</li>
 * </ul>
 */
public class PathBindingSpec {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathBindingSpec.class);
    private final ImmutableList<PathElement> path;
    /**
     * Non-null only on leaves created through var(); root and intermediate nodes carry null.
     */
    private final Integer var;
    private final Map<PathElement, PathBindingSpec> children = new HashMap<>();
    /**
     * Variables bound anywhere in this subtree, including expression targets whose inputs all are.
     * It is filled during construction and returned live by getBoundVars.
     */
    private final Set<Integer> boundVars = new HashSet<>();

    PathBindingSpec(final List<PathElement> path, @Nullable final Integer theVar) {
        this.path = ImmutableList.copyOf(path);
        this.var = theVar;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public PathBindingSpec getChild(final PathElement el) {
        return children.get(el);
    }

    public Set<Integer> getBoundVars() {
        return boundVars;
    }

    public Integer getVar() {
        return var;
    }

    @Override
    public String toString() {
        return nodeToString(this, String::valueOf);
    }

    /**
     * Identity hashing and equality mean that two nodes with equal paths are still distinct keys.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    private static PathBindingSpec var(final List<PathElement> path, final Integer variable) {
        PathBindingSpec n = new PathBindingSpec(path, variable);
        n.boundVars.add(variable);
        return n;
    }

    public static PathBindingSpec treeOf(Map<Integer, ImmutableList<PathElement>> varToPath,
                                         Map<Integer, Expression> exprs,
                                         boolean isArrayRoot) {

        // Maps each expression's target variable to the names of the variables the expression
        // reads; for example, target 7 for f(?3, ?4) gives 7 -> {3, 4}.
        final Map<Integer, Set<Integer>> exprDepVars = exprs.entrySet()
                .stream()
                .map(Pair.fromMapEntry())
                .map(Pair.liftOverSecond(Expressions::variables))
                .map(Pair.liftOverSecond(vars -> vars.stream()
                        .map(Variable::getName)
                        .collect(Collectors.toSet())))
                .collect(Pair.toMap());

        PathBindingSpec root = newRoot();
        varToPath.forEach((var, path) -> {
            addPathToTree(root, path, 0, var, exprDepVars);
        });
        if (LOGGER.isDebugEnabled()) {
            printTree(root, "");
        }

        // The built tree always sits under an ARRAY_ELEMENT_OBJECT edge, and optionally also under
        // ARRAY_ROOT. Bound variables are copied upward so each wrapper reports the same set as
        // root.
        final PathBindingSpec objectRoot = newRoot();
        objectRoot.children.put(PathElement.ARRAY_ELEMENT_OBJECT, root);
        objectRoot.boundVars.addAll(root.getBoundVars());
        if (isArrayRoot) {
            final PathBindingSpec arrayRoot = newRoot();
            arrayRoot.children.put(PathElement.ARRAY_ROOT, objectRoot);
            arrayRoot.boundVars.addAll(objectRoot.getBoundVars());
            return arrayRoot;
        }
        return objectRoot;
    }

    private static Set<Integer> addObjectToTree(final PathBindingSpec parent,
                                                PathBindingSpec pathNode,
                                                final ImmutableList<PathElement> path,
                                                final int pathPos,
                                                final int var,
                                                final Map<Integer, Set<Integer>> exprDepVars) {
        // Intermediate nodes are shared: a later path through the same element reuses the existing
        // node, and only a newly created node gets the prefix up to pathPos and no variable.
        if (pathNode == null) {
            pathNode = new PathBindingSpec(path.subList(0, pathPos + 1), null);
            parent.children.put(path.get(pathPos), pathNode);
        }
        Set<Integer> bound = addPathToTree(pathNode, path, pathPos + 1, var, exprDepVars);
        parent.boundVars.addAll(bound);
        // Single pass over the expressions: a target is added once this node holds all its inputs.
        // With paths to 3 and 4 under one node, target 7 of f(?3, ?4) is added when the second of
        // those paths arrives. An expression with no inputs qualifies at every node.
        exprDepVars.forEach((exprVar, depVars) -> {
            if (parent.boundVars.containsAll(depVars)) {
                parent.boundVars.add(exprVar);
            }
        });
        // Returns the live set, so the caller absorbs everything this node has bound so far, not
        // only what this path added.
        return parent.boundVars;
    }

    private static Set<Integer> addScalarToTree(final PathBindingSpec tree,
                                                final ImmutableList<PathElement> path,
                                                final int pathPos,
                                                final int var,
                                                final Map<Integer, Set<Integer>> exprDepVars) {
        // A leaf binds its variable and any expression target whose inputs are only that variable,
        // or that has no inputs at all.
        final Set<Integer> bound = Sets.newHashSet(var);
        // TODO: eliminate recomputation
        exprDepVars.forEach((exprVar, depVars) -> {
            if (Sets.<Integer>newHashSet(var).containsAll(depVars)) {
                bound.add(exprVar);
            }
        });
        PathBindingSpec child = var(path.subList(0, pathPos + 1), var);
        child.boundVars.addAll(bound);
        // put replaces any existing child. The Literal case rejects an existing one beforehand;
        // the Key case does not.
        tree.children.put(path.get(pathPos), child);
        tree.boundVars.addAll(bound);
        return bound;
    }

    private static Set<Integer> addPathToTree(PathBindingSpec parent,
                                              ImmutableList<PathElement> path,
                                              int pathPos,
                                              int var,
                                              Map<Integer, Set<Integer>> exprDepVars) {
        PathElement pathElement = path.get(pathPos);
        PathBindingSpec pathNode = parent.children.get(pathElement);
        List<PathElement> tail = path.subList(pathPos + 1, path.size());
        // A Literal must be the last element and must not already exist, so two variables on the
        // same literal path fail the state check. An Object must be followed by at least one more
        // element. Array and Wildcard become inner nodes without checks, and Key becomes a leaf.
        switch (pathElement.getType()) {
            case Literal:
                Preconditions.checkArgument(tail.size() == 0);
                Preconditions.checkState(pathNode == null);
                return addScalarToTree(parent, path, pathPos, var, exprDepVars);
            case Object:
                Preconditions.checkArgument(tail.size() >= 1);
                return addObjectToTree(parent, pathNode, path, pathPos, var, exprDepVars);
            case Array:
            case Wildcard:
                return addObjectToTree(parent, pathNode, path, pathPos, var, exprDepVars);
            case Key:
                return addScalarToTree(parent, path, pathPos, var, exprDepVars);
            default:
                throw new IllegalArgumentException();
        }
    }

    private static String nodeToString(PathBindingSpec node, IntFunction<String> varNames) {
        final StringBuilder str = new StringBuilder();
        final String pathStr = node.path.isEmpty() ? "Object()" : Iterables.getLast(node.path).toString();
        str.append(pathStr);
        if (node.var != null) {
            str.append(" ").append("-> ?").append(varNames.apply(node.var));
        }
        // The binds list is left out when a node binds only its own variable, so plain leaves show
        // just their element and variable.
        if (!(node.boundVars.size() == 1 && node.boundVars.contains(node.var))) {
            str.append(" (binds=");
            Joiner.on(", ").appendTo(str, node.boundVars.stream()
                    .map(varNames::apply).collect(Collectors.toList()));
            str.append(")");
        }
        return str.toString();
    }

    /**
     * Logs one line per node in depth-first order and indents each level by two more spaces;
     * siblings appear in HashMap order.
     */
    static void printTree(final PathBindingSpec tree, final String indent, IntFunction<String> varNames) {
        LOGGER.debug(indent + nodeToString(tree, varNames));
        tree.children.forEach((el, node) -> {
            printTree(node, indent + "  ", varNames);
        });
    }

    static void printTree(final PathBindingSpec tree, final String indent) {
        printTree(tree, indent, String::valueOf);
    }

    /**
     * Empty path and no variable; nodeToString prints such nodes as Object().
     */
    static PathBindingSpec newRoot() {
        return new PathBindingSpec(PathElement.EMPTY_PATH, null);
    }
}
