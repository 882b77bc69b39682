package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a data dependency graph or dependency tree of variables in Aggregators,
 * Projectors, etc. Variables need to be available (bound) before dependent expressions can be
 * evaluated. This is either done by the row template (the tuple from the row) or the expressions
 * which have variables as their target.
 *
 * So we can essentially satisfy a var dependency when:
 * - a var is already bound in the row template
 * - a variable has already been bound by an expression
 *
 * The VarDepGraph will help with organizing how a vega query is created. The rules are:
 * 1. Fields (columns) may be projected at any time, given they are not invalidated later
 * 2. Arithmetic expressions must wait for all deps to be satisfied
 *
 * We need to stage expressions to align with group by logic, so SELECT column names need to not
 * modified until all required sub-expressions are evaluated.
 */
public class VarDepGraph {

    private static final Logger LOGGER = LoggerFactory.getLogger(VarDepGraph.class);

    /**
     * Edges point from a vertex to what it waits on: Template -> Var for each row input, Var ->
     * Expr for the bind that produces it, and Expr -> Var for each argument. A vertex with no
     * outgoing edges is ready, and satisfying it removes it from the graph.
     */
    private final DirectedGraphImpl<Vertex, Object> mGraph;

    public VarDepGraph(DirectedGraphImpl<Vertex, Object> graph) {
        this.mGraph = graph;
    }

    /**
     * Satisfying vertices removes them from the graph for good, so copy first if the graph must be
     * reused.
     */
    public VarDepGraph copy() {
        return new VarDepGraph(mGraph.copy());
    }

    /**
     * Returns the bound vars that no remaining vertex still reads. A Var vertex lists itself as an
     * input, so a var stays needed while its own vertex remains. The result is a Guava view over
     * boundVars, not a copy.
     */
    public Set<Integer> getUnneededVars(Set<Integer> boundVars) {
        Set<Integer> remainingInputVars = mGraph.getVertices()
                .stream()
                .flatMap(Vertex::getInputVars)
                .collect(Collectors.toSet());
        return Sets.difference(boundVars, remainingInputVars);
    }

    /**
     * Returns variables from provided set which are not satisfied, i.e. all variables bound in the
     * template and all binds evaluated
     */
    public Stream<Integer> getUnsatisfiedInSet(Set<Integer> vars) {
        // A var is unsatisfied when something still depends on it but it no longer waits on
        // anything itself. Vars absent from the graph have no dependents, so they are never
        // returned.
        return vars.stream()
                .filter(v -> !getAdjacentIncomingVertices(new Var(v)).isEmpty()
                        && mGraph.getOutgoingEdges(new Var(v)).isEmpty());
    }

    private Set<Vertex> getAdjacentIncomingVertices(Vertex n) {
        Set<Vertex> adjVerts = mGraph.getAdjacentIncomingVertices(n);
        // The graph yields null for absent vertices. Mapping that to an empty set spares callers a
        // null check.
        if (adjVerts == null) {
            return Collections.emptySet();
        }
        return adjVerts;
    }

    /**
     * Satisfy var dependencies after var has been bound
     * @param handleExpr process expr bindings
     * @param handleTemplate consume the template (must be final)
     */
    public boolean satisfyVarDeps(int var,
                                  BiConsumer<Integer, Expression> handleExpr,
                                  Consumer<Object> handleTemplate) {
        return satisfyDeps(new Var(var), handleExpr, handleTemplate);
    }

    /**
     * Satisfy expressions and template dependencies which are not arg exprs
     *
     * @param handleExpr process expr bindings
     * @param handleTemplate consume the template (must be final)
     */
    public void satisfyNoArgExpr(Set<Integer> varsWhichMayBeBound,
                                 BiConsumer<Integer, Expression> handleExpr,
                                 Consumer<Object> handleTemplate) {
        // Iterate a snapshot, because satisfyDeps removes vertices from mGraph while this loop
        // runs. Vertices removed that way are skipped by the contains check below.
        List<Vertex> verts = Lists.newLinkedList(mGraph.getVertices());
        for (Iterator<Vertex> it = verts.iterator(); it.hasNext();) {
            Vertex vert = it.next();

            if (!mGraph.getVertices().contains(vert)) {
                // Already satisfied elsewhere
                continue;
            }
            // Expression which has no outgoing deps
            if (!mGraph.getOutgoingEdges(vert).isEmpty()) {
                // Skip deps which are pending.
                continue;
            }

            // An Expr with no outgoing edges has no argument vars, so it can be emitted right
            // away. Satisfying it then cascades to the var it binds and onward.
            if (vert instanceof Expr) {
                Expr expr = (Expr) vert;
                handleExpr.accept(expr.mTargetVar, expr.mSource);
                satisfyDeps(expr, handleExpr, handleTemplate);
            } else if (vert instanceof Template) {
                handleTemplate.accept(((Template) vert).getTemplate());
                mGraph.removeVertex(vert);
            } else if (vert instanceof Var) {
                int var = ((Var) vert).mVar;
                if (!varsWhichMayBeBound.contains(var)) {
                /*
                    Bind problematic var vertices to type error. For example, if they are bound by
                    aggregate functions which are not supported in vega
                 */
                    handleExpr.accept(var, Expressions.typeError());
                    satisfyVarDeps(var, handleExpr, handleTemplate);
                }
            }
        }
    }

    /**
     * Satisfy var dependencies. Note that some var deps may be left unsatisfied. For example,
     * expressions which are non-simple (depend on arguments) will not be satisfied at the start of
     * query execution
     *
     * @param handleExpr process expr bindings
     * @param handleTemplate consume the template (must be final)
     * @return true if everything was satisfied
     */
    private boolean satisfyDeps(Vertex vertex,
                                BiConsumer<Integer, Expression> handleExpr,
                                Consumer<Object> handleTemplate) {
        LOGGER.debug("Satisfying vertex {}", vertex);

        // Read the dependents before removal, since removing the vertex drops the edges that
        // identify them.
        Set<Vertex> adjVerts = getAdjacentIncomingVertices(vertex);
        mGraph.removeVertex(vertex);

        // Nothing depended on this vertex, so everything is satisfied. Returning here also avoids
        // touching the empty set returned for absent vertices.
        if (adjVerts.isEmpty()) {
            return true;
        }

        // Repeat until a round changes nothing. Removals happen after the scan, so a vertex freed
        // in one round is only seen in the next. For example, binding var 1 with bind 2 := f(?1)
        // frees Expr(2) in round one, then Var(2) and its dependents in round two.
        while (true) {
            Set<Vertex> remove = new HashSet<>();
            Set<Vertex> add = new HashSet<>();

            for (Vertex adjVert : adjVerts) {
                Collection<Edge<Vertex, Object>> depOutgoing = mGraph.getOutgoingEdges(adjVert);

                if (depOutgoing == null || depOutgoing.isEmpty()) {
                    remove.add(adjVert);

                    // Expr and Var pass satisfaction on to their dependents. A Template has no
                    // dependents, so it is only consumed.
                    if (adjVert instanceof Expr || adjVert instanceof Var) {
                        add.addAll(getAdjacentIncomingVertices(adjVert));
                        if (adjVert instanceof Expr) {
                            Expr n = (Expr) adjVert;
                            // handleExpr runs only once every argument var of the expression is
                            // gone from the graph. Vertices freed in the same round follow HashSet
                            // iteration order, which is not fixed.
                            handleExpr.accept(n.getTargetVar(), n.getSource());
                        }
                    } else if (adjVert instanceof Template) {
                        handleTemplate.accept(((Template) adjVert).getTemplate());
                    }

                }
            }

            // No progress was made. This returns true only if every dependent was satisfied;
            // otherwise the leftovers still wait on other vars.
            if (add.size() == 0 && remove.size() == 0) {
                LOGGER.debug("Unsatisfied vertices {}", adjVerts);
                return adjVerts.isEmpty();
            }

            adjVerts.removeAll(remove);
            adjVerts.addAll(add);

            remove.forEach(mGraph::removeVertex);
        }
    }

    @Override
    public String toString() {
        // Output is grouped by connected component, listing each vertex with its adjacent
        // vertices.
        return "[\n" + Joiner.on(",\n")
                .join(GraphUtils.getConnectedComponents(mGraph)
                        .stream()
                        .map(c -> "  [" + Joiner.on(",")
                                .join(c.stream()
                                        .map(v -> "\n    " + v.toString() + " -> " + mGraph.getAdjacentVertices(v))
                                        .collect(Collectors.toList())) + "\n  ]")
                        .collect(Collectors.toList()))
                + "\n]";
    }

    /**
     * The graph is empty when it reports no root vertices.
     */
    public boolean isEmpty() {
        return mGraph.getRoots().isEmpty();
    }

    /**
     * Vertex type of the graph
     */
    interface Vertex {
        Stream<Integer> getOutputVars();

        Stream<Integer> getInputVars();
    }

    /**
     * A Variable in the tree
     */
    static class Var implements Vertex {
        private final int mVar;

        Var(int var) {
            this.mVar = var;
        }

        public int getVar() {
            return mVar;
        }

        @Override
        public Stream<Integer> getOutputVars() {
            return Stream.of(mVar);
        }

        @Override
        public Stream<Integer> getInputVars() {
            return Stream.of(mVar);
        }

        /**
         * Equality and hash use only the var id, so separately created Var instances for the same
         * id merge into one vertex. create relies on this.
         */
        @Override
        public int hashCode() {
            return Integer.valueOf(mVar).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (obj instanceof Var) {
                Var other = (Var) obj;
                return other.getVar() == mVar;
            }

            return false;
        }

        @Override
        public String toString() {
            return String.format("Var(%d)", mVar);
        }
    }

    /**
     * An expression in the tree
     */
    static class Expr implements Vertex {
        private final int mTargetVar;
        private final Expression mSource;

        Expr(int targetVar, Expression source) {
            this.mTargetVar = targetVar;
            this.mSource = source;
        }

        public int getTargetVar() {
            return mTargetVar;
        }

        public Expression getSource() {
            return mSource;
        }

        @Override
        public Stream<Integer> getOutputVars() {
            return Stream.of(mTargetVar);
        }

        @Override
        public Stream<Integer> getInputVars() {
            return Expressions.variables(mSource).stream()
                    .map(Variable::getName);
        }

        /**
         * Two binds with the same target and expression collapse into one vertex.
         */
        @Override
        public int hashCode() {
            return Objects.hash(mTargetVar, mSource);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (obj instanceof Expr) {
                Expr other = (Expr) obj;
                return other.getSource().equals(mSource)
                        && other.getTargetVar() == mTargetVar;
            }

            return false;
        }

        @Override
        public String toString() {
            return String.format("Expr(%s AS %d)", mSource, mTargetVar);
        }

    }

    /**
     * A template representing the row, i.e. mapping inputs to all variables. Expects
     * static template, i.e. a single row cannot be flat-mapped to multiple rows conditionally
     */
    static class Template implements Vertex {
        private final Object mTemplate;
        private final Set<Integer> inputVars;

        /**
         *
         * @param template The template object to be returned
         * @param inputVars The list of input variables
         */
        Template(Object template, Set<Integer> inputVars) {
            this.mTemplate = template;
            this.inputVars = inputVars;
        }

        public Object getTemplate() {
            return mTemplate;
        }

        /**
         * A template binds no variables itself; it only consumes its inputs.
         */
        @Override
        public Stream<Integer> getOutputVars() {
            return Stream.empty();
        }

        @Override
        public Stream<Integer> getInputVars() {
            return inputVars.stream();
        }

        /**
         * Identity rests on the template object alone; inputVars take no part in equality or hash.
         */
        @Override
        public int hashCode() {
            return mTemplate.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (obj instanceof Template) {
                Template other = (Template) obj;
                return other.getTemplate().equals(mTemplate);
            }

            return false;
        }

        @Override
        public String toString() {
            return String.format("Template(%s)", mTemplate);
        }
    }

    /**
     * Builds one Template per scan that depends on every variable the scan mentions, plus a Var ->
     * Expr -> Var chain per bind. The shared edge label object is never read; only connectivity
     * matters.
     */
    public static VarDepGraph create(Collection<ScanNode> scans, Map<Integer, Expression> binds) {
        Object edge = new Object();
        DirectedGraphImpl<Vertex, Object> deps = new DirectedGraphImpl<>();
        scans.forEach(sc -> {
            Set<Integer> vars = new HashSet<>();
            // the subject, predicate and object of the scan; the context is not a template input
            Stream.of(sc.getSubject(), sc.getPredicate(), sc.getObject()).forEach(t -> {
                // Variables one level inside an embedded triple pattern also count as template
                // inputs.
                if (t.isVariable()) vars.add(t.getName());
                else if (t instanceof EmbeddedTriplePattern) {
                    t.getArgs().stream()
                            .map(QueryTerm.class::cast)
                            .filter(QueryTerm::isVariable)
                            .map(QueryTerm::getName)
                            .forEach(vars::add);
                }
            });
            Template templateVert = new Template(sc, vars);

            // Add row template as root vertex
            deps.addVertex(templateVert);

            // Add input vars
            vars.forEach(v -> deps.addEdge(edge, templateVert, new Var(v)));
        });

        binds.forEach((var, expr) -> {
            // Associate expression as target of var
            Vertex exprVertex = new Expr(var, expr);
            // A bind target that no template supplies gets its Var vertex here, and can be
            // satisfied only through the expression.
            deps.addEdge(edge, new Var(var), exprVertex);
            Expressions.variables(expr)
                    .forEach(inputVar -> {
                        // Add input vars from expression
                        Vertex inputVarVertex = new Var(inputVar.getName());
                        deps.addEdge(edge, exprVertex, inputVarVertex);
                    });
        });

        return new VarDepGraph(deps);
    }

    /**
     * Same layout as the scan variant, but with a single template whose object is the var list
     * itself. Duplicate ids in the list collapse into one input set.
     */
    public static VarDepGraph create(List<Integer> vars, Map<Integer, Expression> binds) {
        Object edge = new Object();
        DirectedGraphImpl<Vertex, Object> deps = new DirectedGraphImpl<>();
        Template template = new Template(vars, Sets.newHashSet(vars));

        // Add row template as root vertex
        deps.addVertex(template);

        // Add input vars
        vars.forEach(v -> deps.addEdge(edge, template, new Var(v)));

        binds.forEach((var, expr) -> {
            // Associate expression as target of var
            Vertex exprVertex = new Expr(var, expr);
            deps.addEdge(edge, new Var(var), exprVertex);
            Expressions.variables(expr)
                    .forEach(inputVar -> {
                        // Add input vars from expression
                        Vertex inputVarVertex = new Var(inputVar.getName());
                        deps.addEdge(edge, exprVertex, inputVarVertex);
                    });
        });

        return new VarDepGraph(deps);
    }
}
