package com.clarkparsia.blackout;

/**
 * The kind of a {@link Term}: what a variable, a constant or an atom of a clause stands for.
 */
public enum TermType {

	/** a variable of a clause */
	VARIABLE,

	/** a literal value */
	LITERAL,

	/** a named individual */
	INDIVIDUAL,

	/** an anonymous individual */
	ANONYMOUS_INDIVIDUAL,

	/** a class used as a constant, e.g. in a type query */
	CLASS_CONSTANT,

	/** a property used as a constant */
	PROPERTY_CONSTANT,

	/** a datatype used as a constant */
	DATATYPE_CONSTANT,

	/** a Skolem function term or a plain constant */
	FUNCTIONAL_TERM,

	/** the head of a query clause */
	QUERY_HEAD,

	/** a view over an IDB predicate */
	VIEW,

	/** an atom over a fresh predicate of the clausification with any number of arguments */
	NARY,

	/** a meta property such as owl:TransitiveProperty */
	META_PROPERTY,

	/** C(x) */
	CLASS_ASSERTION,

	/** a class assertion on a fresh class introduced by normalization */
	AUXILIARY_CLASS_ASSERTION,

	/** p(x, y) */
	PROPERTY_ASSERTION,

	/** p(x, y) for an object property */
	OBJECT_PROPERTY_ASSERTION,

	/** p(x, y) for a data property */
	DATA_PROPERTY_ASSERTION,

	/** p(x, y) for an annotation property */
	ANNOTATION_PROPERTY_ASSERTION,

	/** owl:sameAs(x, y) */
	EQUALITY_PROPERTY_ASSERTION,

	/** x != y for literals */
	INEQUALITY_LITERALS_PROPERTY_ASSERTION,

	/** TYPE(x, C) with a class variable */
	TYPE_ASSERTION,

	/** DIRECT_TYPE(x, C) */
	DIRECT_TYPE_ASSERTION,

	/** FACT(s, p, o) with a property variable */
	FACT_PROPERTY_ASSERTION,

	/** FACT(s, p, o) with an object property variable */
	FACT_OBJECT_PROPERTY_ASSERTION,

	/** FACT(s, p, o) with a data property variable */
	FACT_DATA_PROPERTY_ASSERTION,

	/** FACT(s, p, o) with an annotation property variable */
	FACT_ANNOTATION_PROPERTY_ASSERTION,

	/** the maximum cardinality of a restriction */
	MAX_CARDINALITY_ASSERTION,

	/** a SWRL built-in */
	SWRL_BUILTIN,

	/** TBOX(C, rel, D) between classes */
	CLASS_TO_CLASS_ASSERTION,

	/** TBOX(C, rdf:type, owl:Class) */
	CLASS_TYPE_ASSERTION,

	/** TBOX(p, rel, q) between properties */
	PROPERTY_TO_PROPERTY_ASSERTION,

	/** TBOX(p, rel, q) between object properties */
	OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION,

	/** TBOX(p, rel, q) between data properties */
	DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION,

	/** TBOX(p, rel, C) for domains and ranges */
	PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION,

	/** TBOX(p, rel, C) for object properties */
	OBJECT_PROPERTY_TO_CLASS_ASSERTION,

	/** TBOX(p, rel, C) for data properties */
	DATA_PROPERTY_TO_CLASS_ASSERTION,

	/** TBOX(p, rel, D) for data property ranges */
	DATA_PROPERTY_TO_DATATYPE_ASSERTION,

	/** TBOX(p, rdf:type, characteristic) */
	PROPERTY_CHARACTERISTIC_ASSERTION,

	/** TBOX(p, rdf:type, characteristic) for object properties */
	OBJECT_PROPERTY_CHARACTERISTIC_ASSERTION,

	/** TBOX(p, rdf:type, characteristic) for data properties */
	DATA_PROPERTY_CHARACTERISTIC_ASSERTION,

	/** TBOX(p, rdf:type, kind of property) */
	PROPERTY_TYPE_ASSERTION,

	/** TBOX(p, rdf:type, owl:ObjectProperty) */
	OBJECT_PROPERTY_TYPE_ASSERTION,

	/** TBOX(p, rdf:type, owl:DatatypeProperty) */
	DATA_PROPERTY_TYPE_ASSERTION,

	/** TBOX(p, rdf:type, owl:AnnotationProperty) */
	ANNOTATION_PROPERTY_TYPE_ASSERTION
}
