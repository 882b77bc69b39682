/*
 * Collects the IRIs of a knowledge base's classes and its object, data and annotation properties,
 * and supplies fixed sets of OWL terms for property characteristics and the class meta-class. The
 * class lists leave out the built-in top and bottom object and data properties and the Nothing
 * class. Every method builds and returns a new Guava HashSet, so a caller may change the result
 * without affecting later calls.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;

abstract class ReasoningOperatorUtils {

  /**
   * Throws so the class is never instantiated, not even through reflection.
   */
  private ReasoningOperatorUtils() {
    throw new AssertionError();
  }

  static Set<IRI> getObjectProperties(KnowledgeBase theKB) {
    // Copying into a new set lets TOP and BOTTOM be removed here without changing the collection
    // the KB returned.
    Set<NamedEntity> aProperties = Sets.newHashSet();

    aProperties.addAll(theKB.getObjectProperties());
    aProperties.remove(ObjectProperties.TOP);
    aProperties.remove(ObjectProperties.BOTTOM);

    return getURIs(aProperties);
  }

  static Set<IRI> getDataProperties(KnowledgeBase theKB) {
    Set<NamedEntity> aProperties = Sets.newHashSet();

    aProperties.addAll(theKB.getDataProperties());
    aProperties.remove(DataProperties.TOP);
    aProperties.remove(DataProperties.BOTTOM);

    return getURIs(aProperties);
  }

  /**
   * Annotation properties have no top or bottom entries to drop, so the copy is converted
   * unchanged.
   */
  static Set<IRI> getAnnotationProperties(KnowledgeBase theKB) {
    Set<NamedEntity> aProperties = Sets.newHashSet();

    aProperties.addAll(theKB.getAnnotationProperties());

    return getURIs(aProperties);
  }

  /**
   * OWL.FUNCTIONALPROPERTY appears here and also in the data property set, because both kinds of
   * property can carry it.
   */
  static Set<IRI> getObjectPropertyCharacteristics() {
    Set<IRI> result = Sets.newHashSet();

    result.add(OWL.OBJECTPROPERTY);
    result.add(OWL.FUNCTIONALPROPERTY);
    result.add(OWL.INVERSEFUNCTIONALPROPERTY);
    result.add(OWL.IRREFLEXIVE);
    result.add(OWL.REFLEXIVE);
    result.add(OWL.ASYMMETRIC);
    result.add(OWL.SYMMETRICPROPERTY);
    result.add(OWL.TRANSITIVEPROPERTY);

    return result;
  }

  static Set<IRI> getDataPropertyCharacteristics() {
    Set<IRI> result = Sets.newHashSet();

    result.add(OWL.DATATYPEPROPERTY);
    result.add(OWL.FUNCTIONALPROPERTY);

    return result;
  }

  static Set<IRI> getMetaClass() {
    return Sets.newHashSet(OWL.CLASS);
  }

  static Set<IRI> getClasses(KnowledgeBase theKB) {
    Set<NamedEntity> aClasses = Sets.newHashSet();

    aClasses.addAll(theKB.getClasses());
    aClasses.remove(Classes.NOTHING);

    return getURIs(aClasses);
  }

  /**
   * Builds each IRI from the entity name, so entities that share a name collapse into one element
   * of the resulting set.
   */
  private static Set<IRI> getURIs(Collection<NamedEntity> theNamedEntities) {
    Set<IRI> result = Sets.newHashSet();

    for (NamedEntity aNamedEntity : theNamedEntities) {
      result.add(Values.iri(aNamedEntity.getName()));
    }

    return result;
  }

}
