/*
 * Serializes a DataModel as RDF statements that describe a SQL table mapping. Each type that is
 * neither a datatype nor owl:Thing becomes a TableMapping resource carrying a table name and its
 * class IRI. Each of that type's properties becomes a blank-node field carrying the property IRI,
 * a column name, an optional flag and either a datatype or a reference to another mapping. write
 * resolves the RDF writer from the options, stores it in the handler field, emits the namespaces
 * and statements, then ends the handler. output depends on that field being set, so it only works
 * inside a write call.
 */
package com.selrobex.drasator.serf.db;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.google.common.base.Preconditions;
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

public class TableMappingDataModelWriter implements DataModelWriter {

	private static final String NS = "tag:drasator:api:sql:";

	private static final IRI TABLE_MAPPING = Values.iri(NS, "TableMapping");
	private static final IRI TABLE_NAME = Values.iri(NS, "tableName");
	private static final IRI CLASS = Values.iri(NS, "class");
	private static final IRI HAS_FIELD = Values.iri(NS, "hasField");
	private static final IRI PROPERTY = Values.iri(NS, "property");
	private static final IRI FIELD_NAME = Values.iri(NS, "fieldName");
	private static final IRI FIELD_TYPE = Values.iri(NS, "type");
	private static final IRI REFERS_TO = Values.iri(NS, "refersTo");
	private static final IRI OPTIONAL = Values.iri(NS, "optional");

	private RDFHandler handler;

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.SQL;
	}

	@Override
	public void write(OutputStream out, DataModel model, Options options) {
		// Guava's checkNotNull throws NullPointerException with this message when no serialization
		// format is set.
		FileFormat format = Preconditions.checkNotNull(options.get(DataModelWriterOptions.SERIALIZATION_FORMAT), "No serialization format provided");

		// When no writer exists for the format, orElseThrow raises IllegalArgumentException before
		// any statement is written.
		handler = RDFWriters.to(out, Objects2.castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format))
			.orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));

		handler.start();

		Function<String, String> formatter = options.get(DataModelWriterOptions.NAME_FORMATTER);

		Iterable<Namespace> namespaces = options.get(DataModelWriterOptions.NAMESPACES);

		// When two namespaces share a prefix, the merge function keeps the later one.
		Map<String, String> prefixMap = Streams.stream(namespaces)
			.collect(Collectors.toMap(Namespace::prefix, Namespace::iri, (a,b) -> b));

		// The sql prefix is bound to this vocabulary only if the caller has not already bound it.
		prefixMap.putIfAbsent("sql", NS);

		prefixMap.entrySet().forEach(ns -> handler.namespace(ns.getKey(), ns.getValue()));

		for (Type type : model.getTypes()) {
			// Datatypes and owl:Thing get no table of their own; fields whose range is one of them
			// are handled further down.
			if (type.isDatatype() || type.getName().equals(OWL.THING.toString())) {
				continue;
			}

			final String entityName = type.getName();
			// Table and field names pass through the formatter, while the class and property IRIs
			// keep the raw names.
			final String tableName = formatter.apply(type.getName());

			Resource mapping = tableMappingIRI(type);

			output(mapping, RDF.TYPE, TABLE_MAPPING);
			output(mapping, TABLE_NAME, Values.literal(tableName));
			output(mapping, CLASS, Values.iri(entityName));

			for (Property reln : type.getProperties()) {

				String relnName = reln.getName();

				final String fieldName = formatter.apply(relnName);

				// Each field is a fresh blank node, so a field is never shared between mappings.
				Resource field = Values.bnode();
				output(mapping, HAS_FIELD, field);
				output(field, PROPERTY, Values.iri(relnName));
				output(field, FIELD_NAME, Values.literal(fieldName));

				// A missing minimum cardinality counts as 0, so a property with no minimum is
				// marked optional.
				if (reln.getMinCardinality().orElse(0) == 0) {
					output(field, OPTIONAL, Values.literal(true));
				}

				// A property with no range gets neither a type nor a refersTo statement.
				if (reln.getRange().isPresent()) {
					Type range = reln.getRange().get();
					if (range.isDatatype()) {
						output(field, FIELD_TYPE, Values.iri(range.getName()));
					}
					else if (!range.getName().equals(OWL.THING.toString())) {
						output(field, REFERS_TO, tableMappingIRI(range));
					}
				}
			}
		}

		// Ending the handler completes the output stream.
		handler.end();
	}

	/**
	 * Appends the suffix directly to the type name, with no separator.
	 */
	private IRI tableMappingIRI(Type type) {
		return Values.iri(type.getName() + "TableMapping");
	}

	private void output(Resource s, IRI p, Value o) {
		handler.handle(Values.statement(s, p, o));
	}
}
