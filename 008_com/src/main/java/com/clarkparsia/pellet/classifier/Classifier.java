package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

/**
 * <p>
 * Pellet's interface for defining Classifier implementations
 * </p>
 */
public interface Classifier {

	/**
	 * Returns a Hierarchy with all the asserted classes part of the underlying reasoner/ontology
	 */
	public Hierarchy<NamedClass> classify();

	/**
	 * Given a ClassExpression, determine where in the Hierarchy it would fit. This is useful for determine which already existing classes (if any) are equivalent to the passed in ClassExpression
	 * <p>
	 *     Note: This method should only be invoked after {@link #classify()} has been called, in order to ensure proper behavior
	 * </p>
	 */
	public HierarchyNode<NamedClass> classify(final ClassExpression theClass);

}
