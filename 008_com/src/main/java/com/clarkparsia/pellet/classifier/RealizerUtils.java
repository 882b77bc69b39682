package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Reads the results of a {@link Realizer} from a realized class hierarchy, whose nodes hold their most specific
 * instances under {@link Realizer#INSTANCES}.
 */
public final class RealizerUtils {

	private RealizerUtils() {
	}

	/**
	 * @param theHierarchy a realized hierarchy
	 * @param theClass a class of the hierarchy
	 * @return the instances of the class: those of its node and of every node below it
	 */
	public static Set<Individual> getAllInstances(final Hierarchy<NamedClass> theHierarchy, final NamedClass theClass) {
		final Set<Individual> aInstances = new HashSet<>();
		final HierarchyNode<NamedClass> aStart = theHierarchy.get(theClass);
		if (aStart == null) {
			return aInstances;
		}
		final Set<HierarchyNode<NamedClass>> aSeen = Collections.newSetFromMap(new IdentityHashMap<>());
		final Deque<HierarchyNode<NamedClass>> aQueue = new ArrayDeque<>();
		aQueue.add(aStart);
		while (!aQueue.isEmpty()) {
			final HierarchyNode<NamedClass> aNode = aQueue.poll();
			if (aSeen.add(aNode)) {
				final Set<Individual> aNodeInstances = aNode.getData(Realizer.INSTANCES);
				if (aNodeInstances != null) {
					aInstances.addAll(aNodeInstances);
				}
				aQueue.addAll(aNode.getSubs());
			}
		}
		return aInstances;
	}
}
