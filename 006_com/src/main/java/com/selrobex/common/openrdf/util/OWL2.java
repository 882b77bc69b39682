/*
 * Defines the OWL vocabulary terms as IRIs made from one namespace plus a local name, and gathers
 * them into one immutable set returned by all(). Static fields are set in declaration order, so
 * the set has to be declared after every term it lists.
 */
package com.selrobex.common.openrdf.util;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Terms of the OWL 2 vocabulary (http://www.w3.org/2002/07/owl#), including those OWL 2 added to OWL.
 */
public final class OWL2 {

	/**
	 * A compile-time constant, so it is already set when the term fields below are built from it.
	 */
	public static final String NAMESPACE = "http://www.w3.org/2002/07/owl#";

	/**
	 * Each term is the namespace followed by the local name, so "Class" gives the namespace with
	 * Class appended.
	 */
	public static final IRI CLASS = term("Class");
	public static final IRI THING = term("Thing");
	public static final IRI NOTHING = term("Nothing");
	public static final IRI NAMED_INDIVIDUAL = term("NamedIndividual");
	public static final IRI OBJECTPROPERTY = term("ObjectProperty");
	public static final IRI DATATYPEPROPERTY = term("DatatypeProperty");
	public static final IRI ANNOTATIONPROPERTY = term("AnnotationProperty");
	public static final IRI FUNCTIONALPROPERTY = term("FunctionalProperty");
	public static final IRI INVERSEFUNCTIONALPROPERTY = term("InverseFunctionalProperty");
	public static final IRI TRANSITIVEPROPERTY = term("TransitiveProperty");
	public static final IRI SYMMETRICPROPERTY = term("SymmetricProperty");
	/**
	 * Field names and local names differ here: ASYMMETRIC is AsymmetricProperty, REFLEXIVE is
	 * ReflexiveProperty, IRREFLEXIVE is IrreflexiveProperty.
	 */
	public static final IRI ASYMMETRIC = term("AsymmetricProperty");
	public static final IRI REFLEXIVE = term("ReflexiveProperty");
	public static final IRI IRREFLEXIVE = term("IrreflexiveProperty");
	/**
	 * These four have lower-case local names, like the other property terms, unlike the class
	 * terms above.
	 */
	public static final IRI TOP_OBJECT_PROPERTY = term("topObjectProperty");
	public static final IRI BOTTOM_OBJECT_PROPERTY = term("bottomObjectProperty");
	public static final IRI TOP_DATA_PROPERTY = term("topDataProperty");
	public static final IRI BOTTOM_DATA_PROPERTY = term("bottomDataProperty");
	public static final IRI EQUIVALENTCLASS = term("equivalentClass");
	public static final IRI EQUIVALENTPROPERTY = term("equivalentProperty");
	public static final IRI DISJOINTWITH = term("disjointWith");
	public static final IRI PROPERTY_DISJOINT_WITH = term("propertyDisjointWith");
	/**
	 * Predicates relating two object (resp. data) properties declared disjoint; OWL 2's RDF mapping
	 * has owl:propertyDisjointWith for both, these name the two kinds apart.
	 */
	public static final IRI DISJOINT_OBJECT_PROPERTIES = term("disjointObjectProperties");
	public static final IRI DISJOINT_DATA_PROPERTIES = term("disjointDataProperties");
	public static final IRI INVERSEOF = term("inverseOf");
	public static final IRI SAMEAS = term("sameAs");
	public static final IRI DEPRECATED = term("deprecated");
	public static final IRI DEPRECATEDCLASS = term("DeprecatedClass");
	public static final IRI DEPRECATEDPROPERTY = term("DeprecatedProperty");
	public static final IRI VERSIONINFO = term("versionInfo");
	public static final IRI PRIORVERSION = term("priorVersion");
	public static final IRI BACKWARDCOMPATIBLEWITH = term("backwardCompatibleWith");
	public static final IRI INCOMPATIBLEWITH = term("incompatibleWith");

	/**
	 * Lists all 33 terms; were it declared above any of them, that field would still be null here
	 * and ImmutableSet.of would throw NullPointerException while the class initializes.
	 */
	private static final Set<IRI> ALL = ImmutableSet.of(CLASS, THING, NOTHING, NAMED_INDIVIDUAL, OBJECTPROPERTY, DATATYPEPROPERTY,
	                                                    ANNOTATIONPROPERTY, FUNCTIONALPROPERTY, INVERSEFUNCTIONALPROPERTY,
	                                                    TRANSITIVEPROPERTY, SYMMETRICPROPERTY, ASYMMETRIC, REFLEXIVE, IRREFLEXIVE,
	                                                    TOP_OBJECT_PROPERTY, BOTTOM_OBJECT_PROPERTY, TOP_DATA_PROPERTY,
	                                                    BOTTOM_DATA_PROPERTY, EQUIVALENTCLASS, EQUIVALENTPROPERTY, DISJOINTWITH,
	                                                    PROPERTY_DISJOINT_WITH, DISJOINT_OBJECT_PROPERTIES, DISJOINT_DATA_PROPERTIES,
	                                                    INVERSEOF, SAMEAS, DEPRECATED, DEPRECATEDCLASS, DEPRECATEDPROPERTY,
	                                                    VERSIONINFO, PRIORVERSION, BACKWARDCOMPATIBLEWITH, INCOMPATIBLEWITH);

	private OWL2() {
	}

	/**
	 * Every IRI comes from the shared SimpleValueFactory, and IRIs compare by their string, so
	 * equal local names give equal terms.
	 */
	private static IRI term(final String theLocalName) {
		return SimpleValueFactory.getInstance().createIRI(NAMESPACE, theLocalName);
	}

	/**
	 * Every term of this class.
	 */
	public static Set<IRI> all() {
		// The same immutable set on every call; callers cannot add or remove terms through it.
		return ALL;
	}
}
