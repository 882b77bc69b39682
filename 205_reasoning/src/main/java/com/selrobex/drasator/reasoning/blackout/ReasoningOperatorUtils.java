/*
 * Turns a knowledge base's classes and properties into sets of RDF URIs, and supplies fixed sets
 * of OWL vocabulary URIs for property kinds and their characteristics. Each getter that takes a
 * knowledge base copies its entities into a fresh set. It then removes the built-in top or bottom
 * entities where that applies, and maps each entity name to a URI through the shared value
 * factory. Every call returns a new mutable set.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.URI;

/**
 * Utility class for handling properties for reasoning and planning.
 *
 */
abstract class ReasoningOperatorUtils {

	/**
	 * The class is abstract and its constructor private, so only the static methods are ever used.
	 */
	private ReasoningOperatorUtils() {
		// no instances
	}

	static Set<URI> getObjectProperties(final KnowledgeBase theKB) {
		final Set<NamedEntity> aProperties = Sets.newHashSet();
		// Removing the built-in top and bottom properties acts on this local copy, not on the
		// collection returned by the knowledge base.
		aProperties.addAll(theKB.getObjectProperties());
		aProperties.remove(ObjectProperties.TOP);
		aProperties.remove(ObjectProperties.BOTTOM);
		return getURIs(aProperties);
	}

	static Set<URI> getDataProperties(final KnowledgeBase theKB) {
		final Set<NamedEntity> aProperties = Sets.newHashSet();
		aProperties.addAll(theKB.getDataProperties());
		aProperties.remove(DataProperties.TOP);
		aProperties.remove(DataProperties.BOTTOM);
		return getURIs(aProperties);
	}

	/**
	 * Annotation properties pass through with no built-in entity removed.
	 */
	static Set<URI> getAnnotationProperties(final KnowledgeBase theKB) {
		final Set<NamedEntity> aProperties = Sets.newHashSet();
		aProperties.addAll(theKB.getAnnotationProperties());
		return getURIs(aProperties);
	}

	/**
	 * The object property type itself is included alongside the characteristics, giving eight URIs
	 * in all.
	 */
	static Set<URI> getObjectPropertyCharacteristics() {
		final Set<URI> result = Sets.newHashSet();

		result.add(OWL2.OBJECTPROPERTY);
		result.add(OWL2.FUNCTIONALPROPERTY);
		result.add(OWL2.INVERSEFUNCTIONALPROPERTY);
		result.add(OWL2.IRREFLEXIVE);
		result.add(OWL2.REFLEXIVE);
		result.add(OWL2.ASYMMETRIC);
		result.add(OWL2.SYMMETRICPROPERTY);
		result.add(OWL2.TRANSITIVEPROPERTY);

		return result;
	}

	/**
	 * Only functional is listed as a characteristic for data properties, together with the
	 * datatype property type.
	 */
	static Set<URI> getDataPropertyCharacteristics() {
		final Set<URI> result = Sets.newHashSet();

		result.add(OWL2.DATATYPEPROPERTY);
		result.add(OWL2.FUNCTIONALPROPERTY);

		return result;
	}

	static Set<URI> getMetaClass() {
		return Sets.newHashSet(OWL2.CLASS);
	}

	static Set<URI> getClasses(final KnowledgeBase theKB) {
		final Set<NamedEntity> aClasses = Sets.newHashSet();
		aClasses.addAll(theKB.getClasses());
		// Only the bottom class is removed; the top class stays in the result.
		aClasses.remove(Classes.NOTHING);
		return getURIs(aClasses);
	}

	private static Set<URI> getURIs(final Collection<NamedEntity> theNamedEntities) {
		final Set<URI> result = Sets.newHashSet();
		for (NamedEntity aNamedEntity: theNamedEntities) {
			// Entities whose names give the same URI collapse into one entry, since the result is
			// a set.
			result.add(DrasatorValueFactory.instance().createURI(aNamedEntity.getName()));
		}
		return result;
	}
}
