package com.selrobex.common.graph;

import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Centralized class for common graph utilities of various kinds.
 */
public class GraphUtils {


	/**
	 * Returns true iff the given graph is connected.
	 */
	public static <V> boolean isConnected(final Graph<V, ?> theGraph) {
		// Breadth-first walk along getAdjacentVertices from whichever vertex iterates first. The
		// graph counts as connected when the walk reaches every vertex. A vertex may enter the
		// frontier more than once, which does not affect the count since aVisited is a set.
		Set<V> aVertices = theGraph.getVertices();
		if (aVertices.isEmpty()) {
			return true; // vacuously connected
		}

		// Set of nodes we've already visited
		Set<V> aVisited = Sets.newHashSet();

		// Set of nodes for whom we need to get children
		Deque<V> aFrontier = Queues.newArrayDeque();
		aFrontier.add(aVertices.iterator().next());
		V aNode;
		do {
			aNode = aFrontier.remove();
			aVisited.add(aNode);
			// getAdjacentVertices must not return null for a vertex of the graph.
			for (V aAdjacent : theGraph.getAdjacentVertices(aNode)) {
				if (!aVisited.contains(aAdjacent)) {
					aFrontier.add(aAdjacent);
				}
			}
		} while (!aFrontier.isEmpty());

		return aVisited.size() == aVertices.size();
	}

    /**
     * Returns the set of all connected components of the given graph. Each component is a set of nodes.
     *
     * @param graph graph
     * @param <T> type of nodes
     * @return a set of sets, where each inner set represents a set of connected nodes within {@code graph}
     */
    public static <T> Set<Set<T>> getConnectedComponents(Graph<T, ?> graph) {
        Set<Set<T>> components = Sets.newHashSet();
        Set<T> visited = Sets.newHashSet();
        for (T node: graph.getVertices()) {
            // Nodes are marked before their component is explored, so each node lands in exactly
            // one component. Incident edges are followed regardless of direction.
            if (visited.add(node)) {
                components.add(getConnectedComponent(visited, node, Sets.newHashSet(), graph::getIncidentEdges));
            }
        }
        return components;
    }
    
    /**
     * Populates {@code visited} and {@code component} with the nodes connected to {@code node}.
     * @param visited visited nodes
     * @param node node to start from
     * @param component set of nodes reachable from {@code node}
     * @param getEdges accessor for traversable edges
     * @return the reachable set of nodes
     */
    private static <V> Set<V> getConnectedComponent(Set<V> visited, V node, Set<V> component, Function<V, Iterable<? extends Edge<V, ?>>> getEdges) {
        // Recursive depth-first walk; recursion depth grows with the longest chain of newly
        // reached nodes.
        component.add(node);
        for (Edge<V, ?> edge : getEdges.apply(node)) {
            V neighbor = edge.getOtherEnd(node);
            if (visited.add(neighbor)) {
                getConnectedComponent(visited, neighbor, component, getEdges);
            }
        }
        return component;
    }
    
    /**
     * Returns the graph topologically sorted, or {@code null} if the graph has a cycle.
     *
     * @param theInputGraph the input graph.
     * @param <V>           the node payload type.
     * @param <E>           the edge payload type.
     * @return the sorted graph.
     */
    public static <V, E> List<V> topologicalSort(final DirectedGraph<V, E> theInputGraph) {
        // Works on a copy because vertices are removed as they are sorted, which leaves the input
        // graph unchanged. Vertices within one layer are added in no fixed order.
        DirectedGraph<V, E> g = theInputGraph.copy();
        Set<V> possibleNoIncoming = g.getRoots();
        List<V> sorted = new LinkedList<V>();

        while (!possibleNoIncoming.isEmpty()) {
            // Only successors of removed vertices are re-examined. A candidate qualifies once all
            // its incoming edges are gone.
            final Set<V> noIncoming = possibleNoIncoming.stream().filter(n -> (g.getIncomingEdges(n) == null) || (g.getIncomingEdges(n).isEmpty())).collect(Collectors.toSet());

            // Every remaining candidate still has an incoming edge from an unremoved vertex, so
            // some chain of predecessors loops.
            if (noIncoming.isEmpty()) {
                return null;
            }

            // possibleNoIncoming is the copy's own root set and is consumed here.
            possibleNoIncoming.removeAll(noIncoming);

            sorted.addAll(noIncoming);
            // if we delete a vertex from the graph, we only have to look at its common members
            // instead of iterating over all vertices to determine if additional vertices have no incoming edges
            noIncoming.stream()
                      .map(g::getAdjacentVertices)
                      .filter(Objects::nonNull)
                      .flatMap(Collection::stream)
                      .forEach(possibleNoIncoming::add);
            noIncoming.forEach(g::removeVertex);
        }

        if (sorted.size() < theInputGraph.getVertices().size()) {
            return null;
        }

        return sorted;
    }

    /**
     * Returns the set of all cycles in the given Graph, each given as its set of edges.
     *
     * How the label is treated is rather arbitrary; this won't add the same edge twice in a cycle.
     *
     * @param theGraph the graph to search for cycles in.
     * @param theDistinctLabels if {@code true},edges in cycles will have distinct labels.
     * @param maxLength the maximum cycle legnth to search for
     * @param <V>           the node payload type.
     * @param <E>           the edge payload type.
     * @return the set of all cycles of the given graph
     */
    public static <V,E> Set<Set<Edge<V,E>>> getCycles(final Graph<V,E> theGraph, final boolean theDistinctLabels, final int maxLength) {

        CycleFinder<V, E> finder = new CycleFinder<V, E>(theGraph, theDistinctLabels, maxLength);
        return finder.findAllCycles();
    }

    /**
     * Returns a set of all edges within cycles in the given Graph.
     *
     * How the label is treated is rather arbitrary; this won't add the same edge twice in a cycle.
     *
     * @param theGraph the graph to search for cycles in.
     *
     * @param theDistinctLabels if {@code true},edges in cycles will have distinct labels.
     * @param maxLength the maximum cycle length to search for
     * @param <V>           the node payload type.
     * @param <E>           the edge payload type.
     * @return the set of all edges involved in some cycle of the given graph
     */
    public static <V,E> Set<Edge<V,E>> getCycleEdges(final Graph<V,E> theGraph, final boolean theDistinctLabels, final int maxLength) {

        CycleFinder<V, E> finder = new CycleFinder<V, E>(theGraph, theDistinctLabels, maxLength);

        return finder.findAllCycleEdges();
    }
    

    public static <V, E> Set<Set<V>> stronglyConnectedComponents(DirectedGraph<V, E> graph) {
        Set<V> vertices = graph.getVertices();

        if (vertices.isEmpty()) {
            return Collections.emptySet();
        } else if (vertices.size() == 1) {
            // With a single vertex, the vertex set itself is returned as the only component.
            return Set.of(vertices);
        }

        // phase 1: DFS the graph to know fill the finishing time stack
        Set<V> visited = new HashSet<>();
        // Vertices are pushed when their depth-first visit finishes, so the last one finished is
        // popped first in phase 2.
        Deque<V> finishStack = new ArrayDeque<>();

        for (V vertex : vertices) {
            if (!visited.contains(vertex)) {
                dfsForward(graph, vertex, visited, finishStack);
            }
        }

        // phase 2: Reverse graph traversal
        visited.clear();
        Set<Set<V>> components = new HashSet<>();

        // Following incoming edges in reverse finishing order keeps each backward search inside
        // one strongly connected component.
        while (!finishStack.isEmpty()) {
            V vertex = finishStack.pop();
            if (!visited.contains(vertex)) {
                Set<V> component = new HashSet<>();
                dfsBackward(graph, vertex, visited, component);
                components.add(component);
            }
        }

        return components;
    }

    /**
     * Both searches recurse, so depth grows with the longest path explored.
     */
    private static <V, E> void dfsForward(DirectedGraph<V, E> graph, V vertex, Set<V> visited, Deque<V> finishStack) {
        visited.add(vertex);
        for (Edge<V, E> edge : graph.getOutgoingEdges(vertex)) {
            V neighbor = edge.getEnd();
            if (!visited.contains(neighbor)) {
                dfsForward(graph, neighbor, visited, finishStack);
            }
        }
        finishStack.push(vertex);
    }

    private static <V, E> void dfsBackward(DirectedGraph<V, E> graph, V vertex, Set<V> visited, Set<V> component) {
        visited.add(vertex);
        component.add(vertex);
        for (Edge<V, E> edge : graph.getIncomingEdges(vertex)) {
            V neighbor = edge.getStart();
            if (!visited.contains(neighbor)) {
                dfsBackward(graph, neighbor, visited, component);
            }
        }
    }
    
    /**
     * Returns a minimal set of vertices from which all other vertices in the directed graph are reachable.
     * @param graph the directed graph
     * @return a minimal reaching set of vertices; empty if there are no vertices in the graph
     */
    public static <V, E> Set<V> getMinimalReachingSet(DirectedGraph<V, E> graph) {
        Set<V> vertices = graph.getVertices();

        if (vertices.isEmpty()) {
            return Collections.emptySet();
        } else if (vertices.size() == 1) {
            return Set.copyOf(vertices);
        }

        // Find strongly connected components
        Set<Set<V>> sccs = stronglyConnectedComponents(graph);

        if (sccs.size() == 1) {
            // A single component means every vertex reaches every other, so any one vertex
            // suffices.
            return Set.of(sccs.iterator().next().iterator().next());
        }

        // Map each vertex to its SCC
        Map<V, Set<V>> vertexToScc = new HashMap<>();
        for (Set<V> scc : sccs) {
            for (V vertex : scc) {
                vertexToScc.put(vertex, scc);
            }
        }

        // Initialize potential root SCCs
        Set<Set<V>> rootSccs = Collections.<Set<V>>newSetFromMap(new IdentityHashMap<>());
        rootSccs.addAll(sccs);

        // Remove SCCs that have incoming edges from other SCCs
        for (Set<V> scc : sccs) {
            for (V vertex : scc) {
                for (Edge<V, E> edge : graph.getIncomingEdges(vertex)) {
                    V source = edge.getStart();
                    Set<V> sourceScc = vertexToScc.get(source);
                    // An edge from a different component makes this one reachable from elsewhere,
                    // so it cannot be a root. For example, with A→B, B↔C and D alone, the
                    // components {A}, {B, C} and {D} leave roots {A} and {D}, giving {A, D}.
                    if (sourceScc != scc) {
                        rootSccs.remove(scc);
                        break;
                    }
                }
                // Stops scanning a component that is already disqualified.
                if (!rootSccs.contains(scc)) {
                    break;
                }
            }
        }

        // For each root SCC, select one vertex
        Set<V> minimalSet = new HashSet<>();
        for (Set<V> rootScc : rootSccs) {
            // Any member serves, since a component's vertices all reach each other.
            minimalSet.add(rootScc.iterator().next());
        }

        return minimalSet;
    }

    /**
     * Instances of this class will find cycles in an arbitrary graph.
     *
     * Restrictions: The actual cycle finding algorithm won't allow a single edge to be processed twice in a single cycle
     */
    public static class CycleFinder<V,E> {

        private final int mMaxCycleLength;
        private final Graph<V,E> mGraph;

        /**
         * Exactly one of mCycles and mCycleEdges is non-null during a search, and it selects what
         * addCycle records.
         */
        private Set<Set<Edge<V,E>>> mCycles;
        private Set<Edge<V,E>> mCycleEdges;

        private final boolean mDistinctLabels;


        public CycleFinder(final Graph<V,E> theGraph, boolean distinctLabels, int maxLength) {
            // Checked only when assertions are enabled.
            assert maxLength > 1;

            mGraph = theGraph;
            mDistinctLabels = distinctLabels;
            mMaxCycleLength = maxLength;
        }


        public Set<Set<Edge<V,E>>> findAllCycles() {
            mCycles = new HashSet<Set<Edge<V, E>>>();
            mCycleEdges = null;

            search();

            return mCycles;
        }

        public Set<Edge<V,E>> findAllCycleEdges() {
            mCycles = null;

            // Identity set: distinct edge objects that are equal are kept apart.
            mCycleEdges = Sets.newIdentityHashSet();

            search();

            return mCycleEdges;
        }

        private void search() {
            // Every incident edge of every vertex seeds a path, so each cycle is found many times
            // over.
            for (V aNode : mGraph.getVertices()) {
                for (Edge<V,E> aEdge : mGraph.getIncidentEdges(aNode)) {
                    findCycle(new Path<V,E>(aEdge));
                }
            }

        }

        private void addCycle(Path<V,E> theCycle) {
            if (mCycleEdges == null) {
                // mEdges is an identity set, but set equality and hashing compare its members. As
                // a result, the same cycle found from different starting edges is stored once.
                mCycles.add(theCycle.mEdges);
            } else if (mCycles == null) {
                mCycleEdges.addAll(theCycle.mEdges);
            } else {
                throw new RuntimeException("Unexpected state in CycleFinder");
            }
        }

        private void findCycle(Path<V,E> p) {
            final V aNodeToExtend = p.getNext();

            // Direction is ignored: a path moves to whichever end of an incident edge is not the
            // current node, so cycles are undirected.
            for (Edge<V,E> aNextEdge : mGraph.getIncidentEdges(aNodeToExtend)) {
                if (!p.contains(aNextEdge) && !(mDistinctLabels && p.getLabels().contains(aNextEdge.getLabel()))) {

                    // Vertices are compared by identity here and in Path.
                    V next = aNodeToExtend == aNextEdge.getEnd() ? aNextEdge.getStart() : aNextEdge.getEnd();

                    Path<V,E> x = p.extend(aNextEdge, next);

                    if (x != null) {
                        // The cycle test comes before the length test, so a cycle of exactly
                        // mMaxCycleLength edges is still recorded. With a maximum of 3, a two-edge
                        // path is extended to three edges and kept if it closes, but is not
                        // extended any further.
                        if (x.isCycle()) {
                            addCycle(x);

                        }
                        else if (x.length() < mMaxCycleLength) {
                            findCycle(x);
                        }
                    }
                }
            }
        }


        static final class Path<V,E> {

            private final Set<Edge<V,E>> mEdges;
            private final V mStart;
            private final V mNext;
            private final Set<E> mLabels;

            private boolean mIsCycle = false;

            /**
             * A one-edge path is never marked as a cycle. It runs from the edge's start toward its
             * end.
             */
            public Path(Edge<V,E> theEdge) {
                mEdges = Sets.newIdentityHashSet();
                mEdges.add(theEdge);
                mStart = theEdge.getStart();
                mNext = theEdge.getEnd();
                // edges may carry a null label
                mLabels = Collections.singleton(theEdge.getLabel());
            }

            public Path(Set<Edge<V,E>> theEdges, Set<E> theLabels, V theStart, V theNext, boolean theIsCycle) {
                mEdges = theEdges;
                mLabels = theLabels;
                mIsCycle = theIsCycle;
                mStart = theStart;
                mNext = theNext;
            }


            private Set<E> getLabels() {
                return mLabels;
            }

            public V getNext() {
                return mNext;
            }

            /**
             * True if the node is an endpoint, by identity, of any edge on the path, the start
             * included.
             */
            public boolean visited(V theNode) {
                for (Edge<V,E> aEdge : mEdges) {
                    if (theNode == aEdge.getEnd() || theNode == aEdge.getStart()) {
                        return true;
                    }
                }

                return false;
            }

            public boolean contains(Edge<V,E> e) {
                return mEdges.contains(e);
            }

            public boolean isCycle() {
                return mIsCycle;
            }

            public int length() {
                return mEdges.size();
            }

            public Path<V,E> extend(Edge<V,E> e, V theNext) {
                // Touching the start closes the path. Otherwise, a next node already on the path
                // would make it non-simple, so the extension is rejected.
                boolean cycle = e.getEnd() == mStart || e.getStart() == mStart;
                if (!cycle && visited(theNext)) {
                    return null;
                }

                // Fresh copies of the edge and label sets keep sibling branches of the search from
                // sharing state.
                Set<Edge<V,E>> aEdges = Sets.newIdentityHashSet();
                aEdges.addAll(mEdges);
                aEdges.add(e);

                Set<E> aLabels = new HashSet<E>(mLabels);
                aLabels.add(e.getLabel());

                return new Path<V,E>(aEdges, aLabels, mStart, theNext, cycle);
            }
        }
    }
}
