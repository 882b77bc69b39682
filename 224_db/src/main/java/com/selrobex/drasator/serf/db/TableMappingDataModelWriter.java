/*
 * Serializes a DataModel as RDF statements in the table mapping vocabulary. The write method opens
 * an RDF handler for the requested format, emits namespace prefixes and then walks every type.
 * Each class type other than owl:Thing becomes a TableMapping resource with its table name, class
 * and supertypes, plus one blank-node field per property. That field carries the property, the
 * field name, an optional flag and either a datatype or a reference to another mapping. The
 * handler is kept in a field so that output can reach it, so calls to write on one instance must
 * not overlap.
 */
package com.selrobex.drasator.serf.db;

import com.selrobex.common.base.Options;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.io.OutputStream;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.selrobex.common.base.Objects2.castTo;
import static com.selrobex.common.base.Streams.stream;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.FIELD_NAME;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.FIELD_TYPE;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.HAS_FIELD;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.OPTIONAL;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.REFERS_TO;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.TABLE_MAPPING;
import static com.selrobex.drasator.serf.db.TableMappingVocabulary.TABLE_NAME;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.iri;
import static com.drasator.stark.Values.literal;
import static com.drasator.stark.Values.statement;

public class TableMappingDataModelWriter implements DataModelWriter {

    /**
     * Replaced on every write call and null until the first one; output relies on it being set.
     */
    private RDFHandler handler;

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.SQL;
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        // A missing serialization format fails at once with a NullPointerException carrying this
        // message.
        FileFormat format =
            checkNotNull(options.get(DataModelWriterOptions.SERIALIZATION_FORMAT), "No serialization format provided");

        // castTo rejects a format that is not an RDFFormat, and orElseThrow rejects an RDF format
        // for which no writer exists.
        handler = RDFWriters.to(out, castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format))
            .orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));

        // Started before any namespace or statement reaches the handler.
        handler.start();

        // Turns raw class and property names into table and field names; the raw names are still
        // used for the class and property IRIs.
        Function<String, String> formatter = options.get(DataModelWriterOptions.NAME_FORMATTER);

        Iterable<Namespace> namespaces = options.get(DataModelWriterOptions.NAMESPACES);

        // The merge function keeps the later IRI when a prefix repeats. For example, two
        // namespaces with prefix "ex" leave only the second, where toMap alone would throw.
        final Map<String, String> prefixMap = stream(namespaces)
                .collect(Collectors.toMap(Namespace::prefix, Namespace::iri, (a,b) -> b));
        // Added only if absent, so a caller-supplied "sql" prefix takes precedence.
        prefixMap.putIfAbsent("sql", TableMappingVocabulary.NS);
        prefixMap.entrySet().forEach(ns -> handler.namespace(ns.getKey(), ns.getValue()));

        for (Type type : model.getTypes()) {
            // datatypes and owl:Thing get no table mapping
            if (!type.isDatatype() && !type.getName().equals(OWL.THING.toString())) {

                final String entityName = type.getName();
                final String tableName = formatter.apply(type.getName());

                Resource mapping = tableMappingIRI(type);

                output(mapping, RDF.TYPE, TABLE_MAPPING);
                output(mapping, TABLE_NAME, Values.literal(tableName));
                output(mapping, TableMappingVocabulary.CLASS, Values.iri(entityName));

                // Each supertype link points at the mapping IRI computed the same way, so it
                // matches the mapping that supertype gets on its own iteration. owl:Thing is
                // skipped because it never gets a mapping.
                for (Type superType : type.getSupers()) {
                    if (!superType.getName().equals(OWL.THING.toString())) {
                        output(mapping, TableMappingVocabulary.EXTENDS, tableMappingIRI(superType));
                    }
                }

                for(Property reln : type.getProperties()) {
                    final String relnName = reln.getName();
                    final String fieldName = formatter.apply(relnName);

                    // A fresh blank node per property keeps each field a separate resource.
                    Resource field = bnode();

                    output(mapping, HAS_FIELD, field);

                    output(field, TableMappingVocabulary.PROPERTY, iri(relnName));
                    output(field, FIELD_NAME, literal(fieldName));

                    // A missing or zero minimum cardinality marks the field optional, while a
                    // minimum of 1 adds no flag.
                    if (reln.getMinCardinality().orElse(0) == 0) {
                        output(field, OPTIONAL, literal(true));
                    }

                    // A property with no range gets neither a field type nor a reference; nor does one of range
                    // owl:Thing, which gets no table mapping.
                    if (reln.getRange().isPresent()) {

                        Type range = reln.getRange().get();

                        if (range.isDatatype()) {
                            output(field, FIELD_TYPE, iri(range.getName()));
                        }
                        else if (!range.getName().equals(OWL.THING.toString())) {
                            output(field, REFERS_TO, tableMappingIRI(range));
                        }
                    }
                }
            }
        }

        // Closes the output only after every type has been written.
        handler.end();
    }

    /**
     * The same concatenation is used for a mapping, its extends links and its refersTo links, so
     * all three stay consistent.
     */
    private IRI tableMappingIRI(final Type type) {
        return Values.iri(type.getName() + "TableMapping");
    }

    private void output(Resource s, IRI p, Value o) {
        handler.handle(statement(s,p,o));
    }

}
