/*
 * Writes RDF statements whose subject is one resource into a model it shares with other builders,
 * turning Java values into literals through the shared value factory. Every overload ends in
 * addProperty(URI, Value), which turns the predicate into an IRI with toIRI and adds the triple.
 * The other overloads only build the object first, as a literal, a date literal or another
 * builder's resource. Because builders can share one model, linking one builder to another adds an
 * edge between their resources in that same graph.
 */
package com.selrobex.common.openrdf.util;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/**
 * Adds statements about one resource to the graph of the {@link GraphBuilder} that made it. Each add
 * returns this builder, for chaining; a null value adds nothing.
 */
public class ResourceBuilder {

	/**
	 * Statements go straight into this model as the constructor received it, so they appear there
	 * as soon as each add returns.
	 */
	private final Model mGraph;

	/**
	 * Makes the literals for the typed overloads and the IRIs that toIRI needs.
	 */
	private final ValueFactory mValueFactory;

	/**
	 * The subject of every statement this builder adds.
	 */
	private final Resource mResource;

	/**
	 * Package-private, so builders are made only within this package, each bound to a model, a
	 * factory and a subject.
	 */
	ResourceBuilder(final Model theGraph, final ValueFactory theValueFactory, final Resource theResource) {
		mGraph = theGraph;
		mValueFactory = theValueFactory;
		mResource = theResource;
	}

	/**
	 * The resource this builder describes.
	 */
	public Resource getResource() {
		return mResource;
	}

	public ResourceBuilder addType(final URI theType) {
		return addProperty(RDF.TYPE, theType);
	}

	public ResourceBuilder addLabel(final String theLabel) {
		return addProperty(RDFS.LABEL, theLabel);
	}

	public ResourceBuilder addComment(final String theComment) {
		return addProperty(RDFS.COMMENT, theComment);
	}

	public ResourceBuilder addProperty(final URI theProperty, final Value theValue) {
		if (theValue != null) {
			mGraph.add(mResource, toIRI(theProperty), theValue);
		}
		return this;
	}

	/**
	 * Link to the resource the other builder describes.
	 */
	public ResourceBuilder addProperty(final URI theProperty, final ResourceBuilder theValue) {
		// A null builder adds nothing; otherwise the object of the statement is the other
		// builder's resource.
		return theValue == null ? this : addProperty(theProperty, theValue.getResource());
	}

	public ResourceBuilder addProperty(final URI theProperty, final String theValue) {
		return theValue == null ? this : addProperty(theProperty, mValueFactory.createLiteral(theValue));
	}

	public ResourceBuilder addProperty(final URI theProperty, final boolean theValue) {
		// Primitives cannot be null, so this overload and the numeric ones below always add a
		// statement; the factory picks the literal's datatype from the Java type.
		return addProperty(theProperty, mValueFactory.createLiteral(theValue));
	}

	public ResourceBuilder addProperty(final URI theProperty, final int theValue) {
		return addProperty(theProperty, mValueFactory.createLiteral(theValue));
	}

	public ResourceBuilder addProperty(final URI theProperty, final long theValue) {
		return addProperty(theProperty, mValueFactory.createLiteral(theValue));
	}

	public ResourceBuilder addProperty(final URI theProperty, final float theValue) {
		return addProperty(theProperty, mValueFactory.createLiteral(theValue));
	}

	public ResourceBuilder addProperty(final URI theProperty, final double theValue) {
		return addProperty(theProperty, mValueFactory.createLiteral(theValue));
	}

	/**
	 * The date as an xsd:dateTime literal.
	 */
	public ResourceBuilder addProperty(final URI theProperty, final Date theValue) {
		if (theValue == null) {
			return this;
		}
		// The calendar takes the default time zone, so the literal carries that zone's offset.
		final GregorianCalendar aCal = new GregorianCalendar();
		aCal.setTime(theValue);
		try {
			return addProperty(theProperty, mValueFactory.createLiteral(DatatypeFactory.newInstance().newXMLGregorianCalendar(aCal)));
		}
		catch (DatatypeConfigurationException e) {
			// A DatatypeFactory that cannot be made is rethrown unchecked, so callers handle no
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the same object when it is already an IRI; otherwise it makes a new IRI from the
	 * string form.
	 */
	private IRI toIRI(final URI theURI) {
		return theURI instanceof IRI ? (IRI) theURI : mValueFactory.createIRI(theURI.stringValue());
	}
}
