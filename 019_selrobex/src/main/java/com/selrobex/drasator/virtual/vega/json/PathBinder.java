/*
 * Turns incoming values for query variables into evaluated binding expressions and emitted
 * templates, and leaves the output step to subclasses through emit. Values arrive through
 * handleValue, or through satisfyNoArgExprs for expressions that need no input. The dependency
 * graph reports which expressions and scan templates became ready. evalAndEmit then groups them by
 * shared unbound variables, evaluates the expressions in list order against each matching bindings
 * tuple, and passes each resulting tuple to emit for its templates. The bindings node is shared
 * state: results are bound into it, and finish fills remaining gaps with error values before
 * unbinding variables that are no longer needed.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.Graph;
import com.selrobex.common.graph.GraphImpl;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PathBinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathBinder.class);
    private final PathBindingSpec spec;
    /**
     * Tracks which expressions and templates each variable unlocks. handleValue and
     * satisfyNoArgExprs consult it, and finish asks it for unsatisfied and unneeded variables.
     */
    private final VarDepGraph mDeps;

    /**
     * Not final, because finish swaps it for a local node while injecting error values and
     * restores it afterwards.
     */
    @VisibleForTesting
    BindingsNode bindings;

    protected PathBinder(final PathBindingSpec spec,
                         final VarDepGraph deps,
                         final BindingsNode bindings) {
        this.spec = spec;
        this.mDeps = deps;
        this.bindings = bindings;
    }

    public PathBindingSpec spec() {
        return this.spec;
    }

    public VarDepGraph getVarDeps() {
        return this.mDeps;
    }

    public abstract PathBinder forChild(PathBindingSpec spec, VarDepGraph deps);

    public abstract PathBinder forNestedChild(PathBindingSpec spec, VarDepGraph deps);

    /**
     * Called once per bindings tuple for each template placed in a subset; every call made here
     * passes a ScanNode.
     */
    protected abstract void emit(Object template, BindingsTuple tuple);

    protected Set<BindingsTuple> current = new HashSet<>();

    /**
     * Evaluates expressions and templates that the dependency graph can satisfy without a
     * triggering value, and does nothing when it reports neither. Results go into the shared node
     * because bindExprVals is true.
     */
    public void satisfyNoArgExprs(Set<Integer> varsWhichMayBeBound) {
        final List<BindingExpr> exprs = new LinkedList<>();
        final Set<ScanNode> templates = new HashSet<>();
        mDeps.satisfyNoArgExpr(varsWhichMayBeBound,
                                (targetVar, expr) -> exprs.add(new BindingExpr(targetVar, expr)),
                                (t) -> templates.add(((ScanNode) t)));
        if (!exprs.isEmpty() || !templates.isEmpty()) {
            evalAndEmit(exprs, templates, true);
        }
    }

    /**
     * The incoming value is itself treated as a constant expression targeting var, or as a
     * type-error expression when val is an error. It therefore flows through the same evaluation
     * and binding path as derived values.
     */
    public void handleValue(int var, ValueOrError val) {
        List<BindingExpr> exprs = new ArrayList<>();
        // Always evaluate expr for incoming value
        exprs.add(new BindingExpr(var, val.isError()
                ? Expressions.typeError()
                : Expressions.constant(val.value())));
        // Also evaluate any other expressions that are now satisfied as a result of
        // this value being provided
        final Set<ScanNode> templates = new HashSet<>();
        // When this value leaves some dependencies unsatisfied, results are bound into the shared
        // node. When it completes all of them, the first phase below binds into a separate node
        // and the second phase binds nothing.
        boolean satisfiedAll = mDeps.satisfyVarDeps(var,
                                                    (targetVar, expr) -> exprs.add(new BindingExpr(targetVar, expr)),
                                                    (t) -> templates.add(((ScanNode) t)));
        evalAndEmit(exprs, templates, !satisfiedAll);
    }

    private void evalAndEmit(List<BindingExpr> exprs, Set<ScanNode> templates, boolean bindExprVals) {
        // Collects every variable the expressions read and every variable term of each template,
        // looking one level inside embedded triple patterns.
        Set<Integer> varDeps = Streams.concat(
                exprs.stream().flatMap(e -> e.vars.stream()),
                templates.stream()
                        .map(scan -> Lists.<QueryTerm> newArrayList(scan.getSubject(), scan.getPredicate(), scan.getObject()))
                        .flatMap(Collection::stream)
                        .flatMap(qt -> qt instanceof EmbeddedTriplePattern
                                ? qt.getArgs().stream().map(QueryTerm.class::cast)
                                : Stream.of(qt))
                        .filter(QueryTerm::isVariable)
                        .map(QueryTerm::getName)
        ).collect(Collectors.toSet());
        // Starts from dependencies already bound outside nested nodes, then adds each expression's
        // target once all its inputs are in the set. This is a single pass in list order, so an
        // expression only counts as bound if the expressions feeding it come earlier. The constant
        // from handleValue has no inputs and always qualifies.
        Set<Integer> nonNestedBoundVars = new HashSet<>(Sets.intersection(varDeps, bindings.getNonNestedVars()));
        exprs.forEach(expr -> {
            if (Sets.difference(expr.vars, nonNestedBoundVars).isEmpty()) {
                nonNestedBoundVars.add(expr.targetVar);
            }
        });
        // Vertices are the still-unbound variables. An expression links each unbound input to its
        // target, and a template chains its unbound variables one after another, so the variables
        // one expression or template touches fall into one connected group.
        final GraphImpl<Integer, Object> graph = new GraphImpl<>();
        Sets.difference(varDeps, nonNestedBoundVars).forEach(graph::addVertex);
        exprs.forEach(expr -> Sets.difference(expr.vars, nonNestedBoundVars)
                .forEach(v1 -> graph.addEdge(expr, v1, expr.targetVar)));
        templates.forEach(template -> {
            Set<Integer> vars = getTemplateVariables(template)
                    .filter(v -> !nonNestedBoundVars.contains(v))
                    .collect(Collectors.toSet());
            Integer previous = null;
            for (Integer v1 : vars) {
                if (previous != null) {
                    graph.addEdge(template, v1, previous);
                }
                previous = v1;
            }
        });
        // Partition the graph into fully connected sub-graphs
        Set<Set<Integer>> variablePartition = new HashSet<>();
        // Each round removes a whole connected component through closure, so every vertex ends up
        // in exactly one partition set.
        while (!graph.getVertices().isEmpty()) {
            Set<Integer> subset = new HashSet<>();
            Integer v = graph.getVertices().iterator().next();
            closure(graph, v, subset);
            variablePartition.add(subset);
        }

        // A group of variables together with the expressions and templates that depend on them
        class Subset {
            final Set<Integer> vars;
            final List<BindingExpr> exprs = new ArrayList<>();
            final List<ScanNode> templates = new ArrayList<>();

            Subset(final Set<Integer> theVars) {
                this.vars = theVars;
            }
        }

        // Add all expressions to the subset
        Map<Set<Integer>, Subset> exprPartition = new HashMap<>();
        // Receives expressions and templates with no unbound variable. It reuses
        // nonNestedBoundVars as its variable set, so its tuples come straight from the bindings
        // node.
        final Subset nonNestedSubset = new Subset(nonNestedBoundVars);
        // Picks the subset of the first variable found in any partition set and creates it on
        // first use. For example, an expression reading only bound variable 1 goes to
        // nonNestedSubset, while one reading unbound variable 4 goes to 4's component.
        final Function<Stream<Integer>, Subset> findSubset = vars ->
                vars.map(v ->
                        variablePartition.stream().filter(vp -> vp.contains(v)).findFirst()
                ).filter(Optional::isPresent)
                 .map(Optional::get)
                 .findFirst()
                 .map(vp -> exprPartition.computeIfAbsent(vp, k -> new Subset(vp)))
                 .orElse(nonNestedSubset);
        exprs.forEach(expr -> {
            Subset subset = findSubset.apply(expr.vars.stream());
            subset.exprs.add(expr);
        });
        templates.forEach(template -> {
            Subset subset = findSubset.apply(getTemplateVariables(template));
            subset.templates.add(template);
        });

        // A single dictionary per call maps values to the integer ids held by the reusable
        // Solution objects. Errors and absent bindings are set to 0 instead of an id.
        final MemoryMappingDictionary dict = new MemoryMappingDictionary();
        // TODO: clean this up
        final BindingsNode b = bindExprVals ? bindings : new BindingsNode(bindings, bindings.getPath());
        // First phase: for each tuple over the fully bound variables, fold the expressions in list
        // order, then emit every template with the final tuple. Each result is merged into the
        // accumulator, so a later expression can read an earlier target. Results here are marked
        // not nested.
        bindings.getBindingsTuples(nonNestedSubset.vars).forEach(tuple -> {
            final BindingsTuple allBound = nonNestedSubset.exprs.stream().reduce(tuple,
                    (acc, expr) -> {
                        // Add expression var bindings to tuple for evaluation
                        expr.vars.forEach(exprVar -> {
                            // A variable missing from the tuple is read as an error.
                            final BindingsTuple.Binding binding = acc.getTuple().getOrDefault(exprVar,
                                                                                              BindingsTuple.Binding.ERROR);
                            // expr.soln is reused across tuples, so every input must be
                            // overwritten before each evaluate call.
                            expr.soln.set(exprVar, binding.val.isError()
                                    ? 0
                                    : dict.add(binding.val.value()));
                        });
                        // Evaluate the expression
                        ValueOrError evald = expr.expr
                                .evaluate(new ValueSolution(expr.soln, dict));
                        // Bind the result
                        b.bind(expr.targetVar, evald);
                        // Binding expr var
                        final BindingsTuple.Binding newBinding = new BindingsTuple.Binding(evald, false);
                        return acc.merge(new BindingsTuple(ImmutableMap.of(expr.targetVar, newBinding)));
                    },
                    Functional.throwingCombiner());
            nonNestedSubset.templates.forEach(t -> emit(t, allBound));
        });

        // Second phase: each component reads tuples over its own variables plus the already bound
        // ones, so first-phase results are available as inputs.
        exprPartition.values().stream().forEach(theSubset -> {
            final Set<BindingsTuple> tuples = b.getBindingsTuples(Sets.union(nonNestedBoundVars, theSubset.vars));
            tuples.forEach(tuple -> {
                final BindingsTuple allBound = theSubset.exprs.stream().reduce(tuple,
                        (acc, expr) -> {
                            // Becomes true if any input came from a nested node. The flag is
                            // copied onto the result binding, so expressions reading that result
                            // inherit it.
                            final MutableBoolean usesNestedBindings = new MutableBoolean(false);
                            // Add expression var bindings to tuple for evaluation
                            expr.vars.forEach(exprVar -> {
                                final BindingsTuple.Binding binding = acc.getTuple().getOrDefault(exprVar,
                                                                                                  BindingsTuple.Binding.ERROR);
                                usesNestedBindings.setValue(usesNestedBindings.booleanValue() || binding.nested);
                                expr.soln.set(exprVar, binding.val.isError()
                                        ? 0
                                        : dict.add(binding.val.value()));
                            });
                            // Evaluate the expression
                            ValueOrError evald = expr.expr
                                    .evaluate(new ValueSolution(expr.soln, dict));
                            // Bind the result only once, and only if no nested bindings were involved
                            if (!expr.wasBound && bindExprVals && !usesNestedBindings.booleanValue()) {
                                // Writes into the shared node, not b, and only once per
                                // expression, because wasBound blocks later tuples. If two tuples
                                // give 5 and then 7 for the target, only 5 is bound, though both
                                // reach emit.
                                bindings.bind(expr.targetVar, evald);
                                expr.wasBound = true;
                            }
                            final BindingsTuple.Binding newBinding = new BindingsTuple.Binding(evald,
                                                                                               usesNestedBindings.booleanValue());
                            return acc.merge(new BindingsTuple(ImmutableMap.of(expr.targetVar, newBinding)));
                        },
                        Functional.throwingCombiner());
                theSubset.templates.forEach(t -> emit(t, allBound));
            });
        });
    }

    /**
     * Depth-first flood fill. It reads the adjacent vertices before removing vert, then recurses
     * into each, so closure collects vert's component and each visited vertex is removed from
     * graph.
     */
    private static void closure(final Graph<Integer, Object> graph, Integer vert, Set<Integer> closure) {
        final Set<Integer> adjVerts = graph.getAdjacentVertices(vert);
        graph.removeVertex(vert);
        closure.add(vert);
        adjVerts.forEach(adj -> closure(graph, adj, closure));
    }

    /**
     * Unlike the dependency scan in evalAndEmit, this reads only the three top-level terms and
     * does not look inside embedded triple patterns.
     */
    private static Stream<Integer> getTemplateVariables(ScanNode template) {
        return Lists.<QueryTerm>newArrayList(template.getSubject(), template.getPredicate(), template.getObject())
                        .stream()
                        .filter(QueryTerm::isVariable)
                        .map(QueryTerm::getName);
    }

    public void finish() {
        // Every variable of the spec that the graph still reports unsatisfied and that has no
        // binding at all is fed an error value, so expressions and templates waiting on it still
        // run. Each injection runs against bindings.local(), and the finally block restores the
        // shared node even if evaluation throws.
        Set<Integer> unsatisfiedInSet = getVarDeps().getUnsatisfiedInSet(spec().getBoundVars())
                .collect(Collectors.toSet());
        unsatisfiedInSet.stream()
                .filter(v -> !bindings.getBindings(v).findAny().isPresent())
                .forEach(unsatVar -> {
                    BindingsNode origBindings = bindings;
                    try {
                        bindings = bindings.local();
                        handleValue(unsatVar, ValueOrError.Error);
                    } finally {
                        bindings = origBindings;
                    }
                });
        // After the error pass, variables the graph reports as no longer needed are dropped from
        // the shared node.
        Set<Integer> unneededVars = getVarDeps().getUnneededVars(spec().getBoundVars());
        LOGGER.debug("Unbinding {}", unneededVars);
        bindings.unbind(unneededVars);
    }

    /**
     * Pairs an expression with the variable its result binds to. A fresh instance is built per
     * call, so wasBound only spans one evalAndEmit run.
     */
    private static class BindingExpr {
        final int targetVar;
        final Set<Integer> vars;
        final Expression expr;
        final Solution soln;
        boolean wasBound = false;

        BindingExpr(final int theTargetVar, final Expression theExpr) {
            this.targetVar = theTargetVar;
            this.expr = theExpr;
            this.vars = Expressions.variables(expr)
                    .stream()
                    .map(Variable::getName)
                    .collect(Collectors.toSet());
            // The solution is built over exactly the expression's own variables, the same set
            // evalAndEmit fills before evaluating.
            LeanSolutionFactory solnFact = new LeanSolutionFactory(this.vars);
            soln = solnFact.newSolution();
        }

        @Override
        public String toString() {
            return String.format("%s -> %s", expr.toString(), this.targetVar);
        }
    }
}
