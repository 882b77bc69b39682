package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.selrobex.common.timer.Timers;

/**
 * Base of the classifiers that compute the whole hierarchy of a knowledge base at once.
 */
public abstract class AbstractClassifier implements Classifier {

	protected final KnowledgeBase kb;

	protected final Timers timers = new Timers();

	protected ProgressMonitor monitor;

	/**
	 * The hierarchy of the last {@link #classify()}.
	 */
	protected Hierarchy<NamedClass> hierarchy;

	protected AbstractClassifier(final KnowledgeBase theKB) {
		kb = theKB;
	}

	public Timers getTimers() {
		return timers;
	}

	/**
	 * Places a named class in the hierarchy, classifying first if needed. Complex class expressions are not
	 * placed by these classifiers.
	 */
	@Override
	public HierarchyNode<NamedClass> classify(final ClassExpression theClass) {
		if (!theClass.isNamed()) {
			throw new IllegalArgumentException("Only named classes can be placed in the hierarchy: " + theClass);
		}
		if (hierarchy == null) {
			classify();
		}
		return hierarchy.get((NamedClass) theClass);
	}
}
