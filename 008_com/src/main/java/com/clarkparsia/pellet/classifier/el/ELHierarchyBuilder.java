package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;

import java.util.Map;

/**
 * Builds the class hierarchy from the named superclasses the completion derived for each named class.
 */
final class ELHierarchyBuilder {
	private ELHierarchyBuilder() {
		throw new AssertionError();
	}

	static Hierarchy<NamedClass> build(final Map<NamedClass, Named> theClasses) {
		final Hierarchy<NamedClass> aHierarchy = HierarchyFactory.createClassHierachy();
		final Named aBottom = theClasses.get(Classes.NOTHING);

		for (final NamedClass aClass : theClasses.keySet()) {
			aHierarchy.add(aClass);
		}

		for (final Named aNamed : theClasses.values()) {
			final NamedClass aClass = aNamed.getNamedClass();
			if (aNamed == aBottom) {
				continue;
			}
			// a class below owl:Nothing is unsatisfiable: it joins the bottom node
			if (aBottom != null && aNamed.hasSuperClass(aBottom)) {
				aHierarchy.addEquivalent(aClass, Classes.NOTHING);
				continue;
			}
			for (final ConceptInfo aSuper : aNamed.getSuperClasses()) {
				if (aSuper != aNamed && aSuper instanceof Named) {
					aHierarchy.addSubNodeOf(aClass, ((Named) aSuper).getNamedClass());
				}
			}
		}

		// classes that are superclasses of each other are merged, and only direct links are kept
		HierarchyUtils.removeCycles(aHierarchy);
		return aHierarchy;
	}
}
