/*
 * Writes a data model as RDF statements to an RDFHandler. The stream entry point picks an RDF
 * writer from the serialization-format option and passes it to the handler entry point. That
 * method emits, in order, start, the option namespaces, one block of declarations per class, the
 * model's stored statements and end. Two boolean options, both true by default, choose the
 * vocabulary: OWL or RDFS class and property types, and schema.org or RDFS domain and range
 * predicates.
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

/**
 * Convert a {@link DataModel} into an OWL ontology stored in an {@code RDFHandler}.
 * <p>
 * Also writes the namespaces given in the options to the handler.
 */
public class DataModelOwlWriter implements DataModelWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataModelOwlWriter.class);

    public static final Option<Boolean> USE_SCHEMA_ORG = Option.create("use.schema.org", true);
    public static final Option<Boolean> USE_OWL = Option.create("use.owl", true);

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.OWL;
    }

    @Override
    public void write(final OutputStream out, final DataModel model, final Options options) {
        // The format must be present and must be an RDFFormat that RDFWriters can write; otherwise
        // this throws before anything is written.
        final FileFormat format = Preconditions.checkNotNull(options.get(DataModelWriterOptions.SERIALIZATION_FORMAT), "No serialization format provided");
        final RDFHandler handler = RDFWriters.to(out, Objects2.castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format))
                                             .orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));

        write(handler, model, options);
    }

    public void write(RDFHandler handler, DataModel model, Options options) {
        final Iterable<Namespace> namespaces = options.get(DataModelWriterOptions.NAMESPACES);

        handler.start();

        // Namespaces go out right after start, before any statement.
        namespaces.forEach(ns -> handler.namespace(ns.prefix(), ns.iri()));

        writeTypes(handler, model, options);

        model.getStatements().forEach(handler::handle);

        handler.end();
    }

    private IRI getClassType(boolean useOWLTypes) {
        return useOWLTypes ? OWL.CLASS : RDFS.CLASS;
    }

    private IRI getPropertyType(final Property prop, boolean useOWLTypes) {
        // With OWL types, a property is an ObjectProperty only when its range is present and is a
        // class; no range, or a datatype range, gives DatatypeProperty. Without OWL types, every
        // property is rdf:Property.
        return useOWLTypes ? prop.getRange().map(Type::isClass).orElse(false) ? OWL.OBJECTPROPERTY : OWL.DATATYPEPROPERTY : RDF.PROPERTY;
    }

    private IRI getDomainProperty(boolean useSchemaOrg) {
        return useSchemaOrg ? SchemaOrg.DOMAIN_INCLUDES : RDFS.DOMAIN;
    }

    private IRI getRangeProperty(boolean useSchemaOrg) {
        return useSchemaOrg ? SchemaOrg.RANGE_INCLUDES : RDFS.RANGE;
    }

    public void writeTypes(RDFHandler handler, DataModel model, Options options) {

        final boolean useOWLTypes = options.get(USE_OWL);
        final boolean useSchemaOrg = options.get(USE_SCHEMA_ORG);

        for (Type type : model.getTypes()) {
            // Datatypes and owl:Thing get no declarations. This also drops any properties held by
            // owl:Thing, such as those the parser attaches when a property has a range but no
            // domain.
            if (type.isDatatype() || type.getName().equals(OWL.THING.toString())) {
                continue;
            }

            IRI classIRI = Values.iri(type.getName());
            writeTerm(handler, type, classIRI, getClassType(useOWLTypes));

            for (Type superType : type.getSupers()) {
                handler.handle(Values.statement(classIRI, RDFS.SUBCLASSOF, Values.iri(superType.getName())));
            }

            // Each property is declared under its domain class, so a property name shared by two
            // classes is declared twice, with one domain statement each.
            for (Property prop : type.getProperties()) {
                IRI propIRI = Values.iri(prop.getName());
                writeTerm(handler, prop, propIRI, getPropertyType(prop, useOWLTypes));
                handler.handle(Values.statement(propIRI, getDomainProperty(useSchemaOrg), Values.iri(prop.getDomain().getName())));
                prop.getRange().ifPresent(range -> handler.handle(Values.statement(propIRI, getRangeProperty(useSchemaOrg), Values.iri(range.getName()))));
            }
        }
    }

    /**
     * Emits the rdf:type statement, one rdfs:label per label, and an rdfs:comment if a description
     * is set.
     */
    private void writeTerm(RDFHandler handler, Term term, IRI termIRI, IRI typeIRI) {
        handler.handle(Values.statement(termIRI, RDF.TYPE, typeIRI));
        term.getLabels().forEach(label -> handler.handle(Values.statement(termIRI, RDFS.LABEL, Values.literal(label))));
        term.getDescription().ifPresent(desc -> handler.handle(Values.statement(termIRI, RDFS.COMMENT, Values.literal(desc))));
    }
}
