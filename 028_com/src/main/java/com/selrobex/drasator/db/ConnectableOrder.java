package com.selrobex.drasator.db;

import com.selrobex.common.base.Pair;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.GraphUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Describes what a Connectable depends on. sortConnectables turns these declarations into a single
 * list order.
 */
public class ConnectableOrder {
    public enum DependencyType {
        /**
         * EMPTY means no dependencies; CLASSES means the listed classes; ALL means every other
         * connectable being sorted.
         */
        EMPTY, CLASSES, ALL
    }

    public static final ConnectableOrder NO_DEPS = new ConnectableOrder(DependencyType.EMPTY, Collections.emptySet());
    /**
     * Depends on all others. At most one connectable in a single sort may use it.
     */
    public static final ConnectableOrder LAST = new ConnectableOrder(DependencyType.ALL, Collections.emptySet());

    private final DependencyType mDependencyType;
    private final Set<Class<? extends Connectable>> mClasses;

    public ConnectableOrder(DependencyType theType, Set<Class<? extends Connectable>> theDependencies) {
        mDependencyType = theType;
        mClasses = theDependencies;
    }

    @SafeVarargs
    public static ConnectableOrder ofClasses(Class<? extends Connectable>... theClasses) {
        // Duplicate classes collapse into one set entry.
        return new ConnectableOrder(DependencyType.CLASSES, Sets.newHashSet(theClasses));
    }

    public static ImmutableList<Connectable> sortConnectables(ImmutableList<Connectable> theConnectables) {
        // Vertices are classes, so two connectables of the same class share one position in the
        // result.
        DirectedGraph<Class<? extends Connectable>, Object> aDeps = new DirectedGraphImpl<>();

        Connectable aDependsOnAll = null;

        // Very specific logic regarding the declared dependencies:
        // a. EMPTY -- just add it to the graph
        // b. CLASS -- For each provided class, add an explicit edge between the two objects
        // c. ALL   -- This only works if there is only one of these for a module, it is connected to all other connectables.
        //             technically this works as is, but driving the point home that ALL is really special. A lot of the
        //             reasoning here is we're not enforcing a total topological ordering, just a partial ordering, so things
        //             might not work as expect.

        for (Connectable c : theConnectables) {
            ConnectableOrder aDepends = c.dependsOn();
            switch (aDepends.mDependencyType) {
                case EMPTY:
                    aDeps.addVertex(c.getClass());
                    break;
                case CLASSES:
                    aDepends.mClasses.forEach(clazz -> aDeps.addEdge(c, clazz, c.getClass()));
                    break;
                case ALL:
                    // A second ALL declaration fails with IllegalStateException.
                    Preconditions.checkState(aDependsOnAll == null,
                                             "Cannot declare more than one connectable to depend on all others: " +
                                                     c.getClass().getSimpleName() + " requested, but already declared by " + aDependsOnAll);
                    aDependsOnAll = c;
                    break;
            }
        }

        // ALL edges are added after the loop, when every other connectable is already known.
        if (aDependsOnAll != null) {
            for (Connectable c : theConnectables) {
                if (c != aDependsOnAll) {
                    aDeps.addEdge(aDependsOnAll, c.getClass(), aDependsOnAll.getClass());
                }
            }

        }

        // A null sort result fails with IllegalArgumentException, naming the graph.
        List<Class<? extends Connectable>> aDepsClasses = Optional.ofNullable(GraphUtils.topologicalSort(aDeps))
                                                                  .orElseThrow(() -> new IllegalArgumentException("Cannot sort " + aDeps));

        // Holds only when each connectable's class appears exactly once in the graph.
        assert aDepsClasses.size() == theConnectables.size();

        Map<Class<? extends Connectable>, Integer> aOrder = IntStream.range(0, aDepsClasses.size())
                                                                     .mapToObj(i -> Pair.<Class<? extends Connectable>, Integer>create(aDepsClasses.get(i), i))
                                                                     .collect(Pair.toMap());

        // Each connectable is sorted by its class's position. For example, with the order [Index,
        // Search], Index comes before Search.
        return theConnectables.stream()
                              .sorted(Comparator.comparing(c -> aOrder.get(c.getClass())))
                              .collect(ImmutableList.toImmutableList());
    }
}
