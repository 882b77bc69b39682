/*
 * Builds a small OWL model from statements, writes its table mappings as N-Triples and reads them
 * back into a set of statements. Each test follows the same path: DataModelOwlParser turns the
 * statements into a DataModel, TableMappingDataModelWriter writes it to a byte buffer, and
 * RDFParsers parses the buffer. With the local-name formatter, expected table IRIs can be built as
 * NS plus the class name plus TableMapping. The subjects, objects and field helpers only filter
 * the parsed set.
 */
package com.selrobex.drasator.serf.db;

import com.selrobex.common.base.Options;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelOwlParser;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.NameFormatters;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.XSD;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static com.drasator.stark.Values.iri;
import static com.drasator.stark.Values.literal;
import static com.drasator.stark.Values.statement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SQL schema (table mappings) generated from a small OWL model: one table per class, one field per property of
 * the class, typed by a datatype range or referring to the table of a class range.
 */
public class TableMappingDataModelWriterTest {

	/**
	 * Prefix shared by every model IRI, and by the written table IRIs too: urn:test:Person gives
	 * urn:test:PersonTableMapping.
	 */
	private static final String NS = "urn:test:";

	@Test
	public void oneTablePerClassWithTypedAndReferringFields() throws Exception {
		final IRI aPerson = iri(NS + "Person");
		final IRI aCompany = iri(NS + "Company");
		final IRI aName = iri(NS + "name");
		final IRI aWorksFor = iri(NS + "worksFor");
		// The model has two classes and two properties, both with domain Person: name ranges over
		// xsd:string and worksFor over Company, so Company is never a domain.
		final Set<Statement> aOwl = ImmutableSet.of(statement(aPerson, RDF.TYPE, OWL.CLASS),
		                                            statement(aCompany, RDF.TYPE, OWL.CLASS),
		                                            statement(aName, RDF.TYPE, OWL.DATATYPEPROPERTY),
		                                            statement(aName, RDFS.DOMAIN, aPerson),
		                                            statement(aName, RDFS.RANGE, XSD.STRING),
		                                            statement(aWorksFor, RDF.TYPE, OWL.OBJECTPROPERTY),
		                                            statement(aWorksFor, RDFS.DOMAIN, aPerson),
		                                            statement(aWorksFor, RDFS.RANGE, aCompany));
		final DataModel aModel = new DataModelOwlParser(aOwl).generate(Options.empty()).build();

		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// The schema is written to memory so the next line parses exactly the writer's bytes, in
		// the same format it wrote.
		new TableMappingDataModelWriter().write(aOut, aModel,
		                                        Options.of(DataModelWriterOptions.SERIALIZATION_FORMAT, RDFFormats.NTRIPLES,
		                                                   DataModelWriterOptions.NAME_FORMATTER, NameFormatters.localname())
		                                               .set(DataModelWriterOptions.NAMESPACES, Collections.<Namespace>emptyList()));
		final Set<Statement> aSchema = RDFParsers.read(new ByteArrayInputStream(aOut.toByteArray()), RDFFormats.NTRIPLES);

		final IRI aPersonTable = iri(NS + "PersonTableMapping");
		final IRI aCompanyTable = iri(NS + "CompanyTableMapping");
		// Exactly two table mappings, one per declared class; an extra table for a range or
		// datatype would break this equality.
		assertEquals(ImmutableSet.of(aPersonTable, aCompanyTable), subjects(aSchema, RDF.TYPE, TableMappingVocabulary.TABLE_MAPPING));
		assertTrue(aSchema.contains(statement(aPersonTable, TableMappingVocabulary.TABLE_NAME, literal("Person"))));
		assertTrue(aSchema.contains(statement(aPersonTable, TableMappingVocabulary.CLASS, aPerson)));

		// Fields are found by their FIELD_NAME literal because their own IRIs are not predicted;
		// name and worksFor give two fields.
		final Set<Value> aFields = objects(aSchema, aPersonTable, TableMappingVocabulary.HAS_FIELD);
		assertEquals(2, aFields.size());
		final Resource aNameField = field(aSchema, aFields, "name");
		final Resource aWorksForField = field(aSchema, aFields, "worksFor");
		// A datatype range becomes FIELD_TYPE and an object range becomes REFERS_TO the range
		// class's table; each field points back to its property via PROPERTY.
		assertEquals(ImmutableSet.of(XSD.STRING), objects(aSchema, aNameField, TableMappingVocabulary.FIELD_TYPE));
		assertEquals(ImmutableSet.of(aCompanyTable), objects(aSchema, aWorksForField, TableMappingVocabulary.REFERS_TO));
		assertEquals(ImmutableSet.of(aName), objects(aSchema, aNameField, TableMappingVocabulary.PROPERTY));
		// Company is only a range, so its table gets no HAS_FIELD statements.
		assertTrue(objects(aSchema, aCompanyTable, TableMappingVocabulary.HAS_FIELD).isEmpty());
	}

	@Test
	public void aFieldOfRangeOwlThingRefersToNoTable() throws Exception {
		// owl:Thing gets no table mapping, so a field of that range may not refer to one
		final IRI aPerson = iri(NS + "Person");
		final IRI aLikes = iri(NS + "likes");
		final DataModel aModel = new DataModelOwlParser(ImmutableSet.of(statement(aPerson, RDF.TYPE, OWL.CLASS), statement(aLikes, RDF.TYPE, OWL.OBJECTPROPERTY),
		                                                                statement(aLikes, RDFS.DOMAIN, aPerson), statement(aLikes, RDFS.RANGE, OWL.THING)))
				                         .generate(Options.empty()).build();
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		new TableMappingDataModelWriter().write(aOut, aModel, Options.of(DataModelWriterOptions.SERIALIZATION_FORMAT, RDFFormats.NTRIPLES,
		                                                                 DataModelWriterOptions.NAME_FORMATTER, NameFormatters.localname())
		                                                             .set(DataModelWriterOptions.NAMESPACES, Collections.<Namespace>emptyList()));
		final Set<Statement> aSchema = RDFParsers.read(new ByteArrayInputStream(aOut.toByteArray()), RDFFormats.NTRIPLES);
		// The IRI a table for owl:Thing would get under the same naming; no field may refer to it.
		assertEquals(ImmutableSet.of(), subjects(aSchema, TableMappingVocabulary.REFERS_TO, iri(OWL.THING + "TableMapping")));
		// The likes field is still written, so only its reference is dropped.
		assertEquals(1, objects(aSchema, iri(NS + "PersonTableMapping"), TableMappingVocabulary.HAS_FIELD).size());
	}

	@Test
	public void aSubclassOfOwlThingExtendsNoTable() throws Exception {
		// owl:Thing gets no table mapping, so a class declared its subclass may not extend one
		final IRI aPerson = iri(NS + "Person");
		final DataModel aModel = new DataModelOwlParser(ImmutableSet.of(statement(aPerson, RDF.TYPE, OWL.CLASS), statement(aPerson, RDFS.SUBCLASSOF, OWL.THING)))
				                         .generate(Options.empty()).build();
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		new TableMappingDataModelWriter().write(aOut, aModel, Options.of(DataModelWriterOptions.SERIALIZATION_FORMAT, RDFFormats.NTRIPLES,
		                                                                 DataModelWriterOptions.NAME_FORMATTER, NameFormatters.localname())
		                                                             .set(DataModelWriterOptions.NAMESPACES, Collections.<Namespace>emptyList()));
		final Set<Statement> aSchema = RDFParsers.read(new ByteArrayInputStream(aOut.toByteArray()), RDFFormats.NTRIPLES);
		// The subclass axiom to owl:Thing yields no EXTENDS statement on Person's table.
		assertEquals(ImmutableSet.of(), objects(aSchema, iri(NS + "PersonTableMapping"), TableMappingVocabulary.EXTENDS));
	}

	/**
	 * Throws AssertionError, not null, so a missing field fails with its name; with duplicate
	 * names findFirst picks whichever the set yields first.
	 */
	private static Resource field(final Set<Statement> theSchema, final Set<Value> theFields, final String theName) {
		return (Resource) theFields.stream()
		                           .filter(f -> theSchema.contains(statement((Resource) f, TableMappingVocabulary.FIELD_NAME, literal(theName))))
		                           .findFirst()
		                           .orElseThrow(() -> new AssertionError("no field " + theName));
	}

	/**
	 * Empty when nothing matches, which the owl:Thing test compares against.
	 */
	private static Set<Resource> subjects(final Set<Statement> theStmts, final IRI thePred, final Value theObj) {
		return theStmts.stream().filter(s -> s.predicate().equals(thePred) && s.object().equals(theObj)).map(Statement::subject).collect(Collectors.toSet());
	}

	/**
	 * An empty result means the subject has no value for that predicate.
	 */
	private static Set<Value> objects(final Set<Statement> theStmts, final Resource theSubj, final IRI thePred) {
		return theStmts.stream().filter(s -> s.subject().equals(theSubj) && s.predicate().equals(thePred)).map(Statement::object).collect(Collectors.toSet());
	}
}
