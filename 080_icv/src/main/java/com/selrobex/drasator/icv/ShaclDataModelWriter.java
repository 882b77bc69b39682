/*
 * Turns a DataModel into SHACL shapes and writes them, together with the model's own statements,
 * as RDF. Each type that is not a datatype or owl:Thing becomes a node shape targeting its own
 * class, with a class constraint per supertype and a property shape per property carrying range
 * and cardinality constraints. The stream overload picks an RDF writer from the serialization
 * format option and hands it to the handler overload. That overload builds the shapes, serializes
 * them through a ShaclWriter into a graph, then emits namespaces, shape triples and model triples
 * between the handler's start and end.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.shacl.ConstraintComponents;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKind;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.ShaclWriter;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.Targets;
import com.google.api.client.util.Lists;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriter;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDFS;

import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.common.base.Objects2.castTo;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.predicate;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drasator.model.DataModelWriterOptions.NAMESPACES;
import static com.drasator.model.DataModelWriterOptions.SERIALIZATION_FORMAT;
import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.iri;

/**
 * Write {@link DataModel} mappings as a SHACL
 * shapes file of node shapes with configured target constraints.
 */
public class ShaclDataModelWriter implements DataModelWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShaclDataModelWriter.class);

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.SHACL;
	}

	@Override
	public void write(OutputStream theStream, DataModel theMappings, Options theOptions) {
		// A missing format fails here with a NullPointerException carrying this message; a format
		// that is not an RDFFormat is rejected by the cast that follows.
		FileFormat format = checkNotNull(theOptions.get(SERIALIZATION_FORMAT), "No serialization format provided");  // RDF serialization type!
		// RDFWriters.to yields an Optional, so an RDF format with no available writer becomes an
		// IllegalArgumentException rather than a null handler.
		RDFHandler handler = RDFWriters.to(theStream, castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format))
		                               .orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));
		write(handler, theMappings, theOptions);
	}

	public void write(RDFHandler theHandler, DataModel theMappings, Options theOptions) {
		Iterable<Namespace> namespaces = theOptions.get(NAMESPACES);
		List<Shape> shapes = write(theMappings, theOptions);

		final ShaclWriter shaclWriter = new ShaclWriter();

		// All shapes are turned into triples in the ShaclWriter's graph before the handler is
		// started, so a failure while building them emits nothing.
		shapes.forEach(shaclWriter::writeShape);

		theHandler.start();

		namespaces.forEach(ns -> theHandler.namespace(ns.prefix(), ns.iri()));

		// These fixed prefixes are declared after any namespaces supplied through the options.
		theHandler.namespace("sh", "http://www.w3.org/ns/shacl#");
	    theHandler.namespace("dc", "http://purl.org/dc/elements/1.1/");

	    theHandler.namespace("model", "tag:drasator:api:model:");
	    theHandler.namespace("dcat", "http://www.w3.org/ns/dcat#");
	    theHandler.namespace("virtual", "virtual://");
	    theHandler.namespace("dataService", "tag:drasator:api:model:dataService:");
	    theHandler.namespace("serviceType", "tag:drasator:api:model:dataService:type:");
	    
	    // Write ShaclWriter statements to RDFHandler
		shaclWriter.getGraph().graph().forEach(theHandler::handle);
		// Write all statements of the model itself
		theMappings.getStatements().forEach(theHandler::handle);

		// end is called only on the normal path; an exception from handle leaves the handler
		// started but never ended.
		theHandler.end();
	}

	/**
	 * Builds the shapes without writing anything, so callers can inspect or reuse them. Only node
	 * shapes are returned; each property shape is reached through the node shape it was added to.
	 */
	public List<Shape> write(DataModel theMappings, Options theOptions) {
		final List<Shape> entity_mappings = Lists.newArrayList();

		for (Type type : theMappings.getTypes()) {
			// Skip datatypes, and don't bother setting a target class on all OWL:Things
			if (type.isDatatype() || type.getName().equals(OWL.THING.toString())) {
				continue;
			}

			// The type's name string is used directly as the class IRI, both for the shape's
			// identity and for its class target.
			final IRI classIRI = iri(type.getName());

			final Shape shape = new NodeShape(classIRI);
			shape.addTarget(Targets.classTarget(classIRI));
			entity_mappings.add(shape);

			for (Type superType : type.getSupers()) {
		    	// A class constraint on the node shape requires every focus node to also be an
		    	// instance of each supertype.
		    	shape.addConstraint(new ClassConstraintComponent(iri(superType.getName())));
			}

			for (Property prop : type.getProperties()) {

				final IRI propIRI = iri(prop.getName());

			    // Each property shape gets a fresh blank node and a single-predicate path, so two
			    // properties never share a shape resource.
			    PropertyShape propShape = new PropertyShape(bnode(), predicate(propIRI));
			    shape.addPropertyShape(propShape);

		        // With no range, the property shape carries no value constraint, only the
		        // cardinality ones below, if any.
		        final Type range = prop.getRange().orElse(null);
		        if (range != null) {
				    // If we are a rdfs:Literal, set a node kind constraint
			    	final IRI rangeIRI = iri(range.getName());

			    	ConstraintComponent constraint;
		            // Worked cases: range rdfs:Literal gives nodeKind Literal; owl:Thing gives
		            // BlankNodeOrIRI; a datatype range such as xsd:string gives a datatype
		            // constraint; any other class gives a class constraint. The IRI checks come
		            // first, so they win even when the range is also flagged as a datatype.
		            if (rangeIRI.equals(RDFS.LITERAL)) {
		                constraint = new NodeKindConstraintComponent(NodeKind.LITERAL);
		            }
		            else if (rangeIRI.equals(OWL.THING)) {
			    		// If the range is owl:Thing we will allow blank nodes and IRI's.
		            	constraint = new NodeKindConstraintComponent(NodeKind.BLANK_NODE_OR_IRI);
		            }
		            else {
		            	constraint = range.isDatatype() ? new DatatypeConstraintComponent(rangeIRI) : new ClassConstraintComponent(rangeIRI);
		            }
				    	
				    propShape.addConstraint(constraint);
		        }
			    	
		        // Cardinalities map to value counts; for example min 1 and max 1 give sh:minCount
		        // 1 and sh:maxCount 1, requiring exactly one value.
		        if (prop.getMinCardinality().isPresent()) {
		            propShape.addConstraint(new ConstraintComponents.MinCountConstraintComponent(prop.getMinCardinality().getAsInt()));
		        }

		        if (prop.getMaxCardinality().isPresent()) {
				    propShape.addConstraint(new ConstraintComponents.MaxCountConstraintComponent(prop.getMaxCardinality().getAsInt()));
		        }
		    }
		}

		return entity_mappings;
	}
}
