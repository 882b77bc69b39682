/*
 * Serializes a data model as RDF using OWL or RDFS vocabulary. The stream entry point resolves an
 * RDF writer from the serialization-format option and delegates to the handler overload. That
 * overload emits namespaces, then class and property triples from writeTypes, then the model's own
 * statements, between start and end. Two options switch between OWL and RDFS types and between
 * schema.org and RDFS domain and range predicates.
 */
package com.drasator.model;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SchemaOrg;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataModelOwlWriter implements DataModelWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataModelOwlWriter.class);

	/**
	 * Both options default to true, so without settings, domains and ranges use schema.org
	 * domainIncludes/rangeIncludes and types use OWL terms.
	 */
	public static final Option<Boolean> USE_SCHEMA_ORG = Option.create("use.schema.org", true);
	public static final Option<Boolean> USE_OWL = Option.create("use.owl", true);

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.OWL;
	}

	@Override
	public void write(final OutputStream out, final DataModel model, final Options options) {
		// The format option is required. A missing value, a non-RDF format or a format with no
		// registered writer each ends the call with an exception before anything is written.
		final FileFormat format = Preconditions.checkNotNull(options.get(DataModelWriterOptions.SERIALIZATION_FORMAT),
		                                                     "No serialization format provided");

		final RDFFormat rdfFormat = Objects2.castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format);

		final RDFHandler handler = RDFWriters.to(out, rdfFormat)
		                                     .orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));

		write(handler, model, options);
	}

	public void write(final RDFHandler handler, final DataModel model, final Options options) {
		final Iterable<Namespace> namespaces = options.get(DataModelWriterOptions.NAMESPACES);

		// Preamble
		handler.start();
		namespaces.forEach(ns -> handler.namespace(ns.prefix(), ns.iri()));

		// Main Section
		writeTypes(handler, model, options);
		// Namespaces are declared before any triple, and the model's extra statements follow the
		// generated type triples.
		model.getStatements()
		     .forEach(st -> handler.handle(st));

		// Postamble
		handler.end();
	}

	private IRI getClassType(boolean useOWLTypes) {
		return useOWLTypes ? OWL.CLASS : RDFS.CLASS;
	}

	/**
	 * With OWL types on, a property whose range is a class is an owl:ObjectProperty, and any
	 * other, including one with no range, is an owl:DatatypeProperty. With OWL types off, every
	 * property is an rdf:Property.
	 */
	private IRI getPropertyType(Property prop, boolean useOWLTypes) {
		return useOWLTypes ? prop.getRange()
		                         .map(Type::isClass)
		                         .orElse(false) ? OWL.OBJECTPROPERTY : OWL.DATATYPEPROPERTY : RDF.PROPERTY;
	}

	private IRI getDomainProperty(boolean useSchemaOrg) {
		return useSchemaOrg ? SchemaOrg.DOMAIN_INCLUDES : RDFS.DOMAIN;
	}

	private IRI getRangeProperty(boolean useSchemaOrg) {
		return useSchemaOrg ? SchemaOrg.RANGE_INCLUDES : RDFS.RANGE;
	}

	public void writeTypes(final RDFHandler handler, DataModel model, Options options) {
		boolean useOWLTypes = options.get(USE_OWL);
		boolean useSchemaOrg = options.get(USE_SCHEMA_ORG);

		for (Type type : model.getTypes()) {
			// Skipping owl:Thing also skips the properties attached to that type, so they are not
			// written.
			if (type.isDatatype() || type.getName()
			                             .equals(OWL.THING.toString())) {
				continue;
			}

			IRI classIRI = Values.iri(type.getName());
			writeTerm(handler, type, classIRI, getClassType(useOWLTypes));

			for (Type superType : type.getSupers()) {
				handler.handle(Values.statement(classIRI, RDFS.SUBCLASSOF, Values.iri(superType.getName())));
			}

			for (Property prop : type.getProperties()) {
				IRI propIRI = Values.iri(prop.getName());
				writeTerm(handler, prop, propIRI, getPropertyType(prop, useOWLTypes));
				// The domain triple uses the property's own domain rather than the type being
				// iterated, and a range triple appears only when a range is set.
				handler.handle(Values.statement(propIRI, getDomainProperty(useSchemaOrg), Values.iri(prop.getDomain()
				                                                                                         .getName())));

				prop.getRange()
				    .ifPresent(range -> handler.handle(Values.statement(propIRI, getRangeProperty(useSchemaOrg),
				                                                        Values.iri(range.getName()))));
			}
		}
	}

	/**
	 * Classes and properties share this emitter: one rdf:type triple, one rdfs:label per label and
	 * at most one rdfs:comment.
	 */
	private void writeTerm(RDFHandler handler, Term term, IRI termIRI, IRI typeIRI) {
		handler.handle(Values.statement(termIRI, RDF.TYPE, typeIRI));

		term.getLabels()
		    .forEach(l -> handler.handle(Values.statement(termIRI, RDFS.LABEL, Values.literal(l))));

		term.getDescription()
		    .ifPresent(d -> handler.handle(Values.statement(termIRI, RDFS.COMMENT, Values.literal(d))));
	}
}
