package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.selrobex.common.base.DataKey;

import java.util.Set;

/**
 * <p>
 * Definition of an interface for realizing OWL 2 ontologies.
 * </p>
 */
public interface Realizer {

	/**
	 * DataKey which can be used to access the Individuals associated with a Node in a Hierarchy data structure
	 */
	public static final DataKey<Set<Individual>> INSTANCES = DataKey.create(Realizer.class.getName() + ".INSTANCES");
	
	/**
	 * @see Realizer#realize(com.clarkparsia.pellet.api.term.entity.Individual)
	 */
	public void realize();

	/**
	 * Given an individual, determine which classes/concepts it is a member of and report that to the underlying {@link Hierarchy}
	 */
	public void realize(final Individual theInd);
}
