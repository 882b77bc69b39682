/*
 * Holds a fixed catalogue of sample request and response bodies for the HTTP API's Swagger/OpenAPI
 * documentation, keyed by short string identifiers. The public String constants are the lookup
 * keys, and the single static EXAMPLE_MAP pairs each of them with a swagger-core Example whose
 * value is the literal payload text. The map is built once during class initialisation and cannot
 * change afterwards, so documentation code only reads from it, typically by passing one of the
 * constants to EXAMPLE_MAP.get. Related entries describe the same data in several RDF or SPARQL
 * syntaxes, so a reader can compare formats side by side.
 */
package com.drasator.http.docs.swagger;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.models.examples.Example;

import java.util.Map;

/**
 * Exists only as a holder of static constants and the example map; nothing in it keeps
 * per-instance state.
 */
public class Examples {

    /**
     * The map keys are the string values of these constants, not the field names, so lookups
     * should go through the constant rather than a retyped literal. Adding a new example means
     * declaring a constant here and putting a matching entry into EXAMPLE_MAP.
     */
    public static final String GENERIC_TURTLE = "GENERIC_TURTLE";
    /**
     * Each _OBF key pairs with the plain key above it: its example has the same shape, one subject
     * with a type and one property value, but the IRIs are replaced by opaque identifiers under
     * tag:drasator:api:obf: and the value becomes a plain string literal.
     */
    public static final String GENERIC_TURTLE_OBF = "GENERIC_TURTLE_OBF";
    public static final String GENERIC_TRIG = "GENERIC_TRIG";
    public static final String GENERIC_TRIG_OBF = "GENERIC_TRIG_OBF";
    public static final String GENERIC_NTRIPLES = "GENERIC_NTRIPLES";
    public static final String GENERIC_NTRIPLES_OBF = "GENERIC_NTRIPLES_OBF";
    public static final String GENERIC_NQUADS = "GENERIC_NQUADS";
    public static final String GENERIC_NQUADS_OBF = "GENERIC_NQUADS_OBF";
    public static final String GENERIC_RDFXML = "GENERIC_RDFXML";
    public static final String GENERIC_RDFXML_OBF = "GENERIC_RDFXML_OBF";
    /**
     * These four keys show one stored-query description in Turtle, TriG, N-Triples and RDF/XML.
     * Each serialisation carries the same seven triples: three rdf:type statements plus queryName,
     * queryString, queryCreator and queryDatabase.
     */
    public static final String STORED_QUERY_TURTLE = "STORED_QUERY_TURTLE";
    public static final String STORED_QUERY_TRIG = "STORED_QUERY_TRIG";
    /**
     * One key serves both N-Triples and N-Quads, because its triples name no graph and are
     * therefore also valid N-Quads lines in the default graph.
     */
    public static final String STORED_QUERY_NTRIPLESQUADS = "STORED_QUERY_NTRIPLESQUADS";
    public static final String STORED_QUERY_RDFXML = "STORED_QUERY_RDFXML";

    /**
     * The three ICV_CONSTRAINT keys give the single constraint triple "urn:Employee
     * rdfs:subClassOf urn:Person" in Turtle, RDF/XML and JSON-LD, so a reader can compare the
     * syntaxes directly.
     */
    public static final String ICV_CONSTRAINT_TTL = "ICV_CONSTRAINT_TTL";
    public static final String ICV_CONSTRAINT_RDFXML = "ICV_CONSTRAINT_RDFXML";
    public static final String ICV_CONSTRAINT_JSONLD = "ICV_CONSTRAINT_JSONLD";
    /**
     * Its example is a multipart body split by the boundary "myBoundary". The first part is
     * RDF/XML declaring the two classes and the subclass constraint, the second part is SPARQL XML
     * results binding x0 to urn:Employee1, and the final "--myBoundary--" closes the body.
     */
    public static final String ICV_VIOLATIONS = "ICV_VIOLATIONS";
    /**
     * The Turtle entry under this key states the subclass axiom, while the RDF/XML and JSON-LD
     * entries state that urn:Employee1 has type urn:Person.
     */
    public static final String REASONING_AXIOM_TTL = "REASONING_AXIOM_TTL";
    public static final String REASONING_AXIOM_RDFXML = "REASONING_AXIOM_RDFXML";
    public static final String REASONING_AXIOM_JSONLD = "REASONING_AXIOM_JSONLD";

    /**
     * SPARQL_QUERY selects ?s and ?label, and the three result keys below show two rows for those
     * variables in different formats.
     */
    public static final String SPARQL_QUERY = "SPARQL_QUERY";
    public static final String SPARQL_UPDATE = "SPARQL_UPDATE";
    /**
     * The XML results use single-quoted attributes and wrap each value in a uri or literal
     * element. The CSV form writes a bare header "s,label" followed by raw values. The TSV form
     * prefixes header variables with "?", puts IRIs in angle brackets and puts literals in double
     * quotes.
     */
    public static final String SPARQL_RESULTS_XML = "SPARQL_RESULTS_XML";
    public static final String SPARQL_RESULTS_CSV = "SPARQL_RESULTS_CSV";
    public static final String SPARQL_RESULTS_TSV = "SPARQL_RESULTS_TSV";
    /**
     * Its example is a plan tree for the SPARQL_QUERY example: a Projection over a MergeJoin on
     * ?s, which combines a scan for ":Example" types with a scan for rdfs:label.
     */
    public static final String QUERY_PLAN_TEXT = "QUERY_PLAN_TEST";
    /**
     * The example defines permutation(?n, ?r) as factorial(?n) divided by factorial(?n - ?r). For
     * n = 5 and r = 2 it yields 120 / 6 = 20.
     */
    public static final String STORED_FUNCTION = "STORED_FUNCTION";

    /**
     * The example selects from the tag:drasator:api:context:local graph every ?x0 typed
     * urn:Employee that lacks the type urn:Person, which is the query form of the ICV_CONSTRAINT
     * triple. Its single result, urn:Employee1, is the binding shown in the ICV_VIOLATIONS body.
     */
    public static final String ICV_SPARQL_QUERY = "ICV_SPARQL_QUERY";

    /**
     * The example defines Author, Post and Query types, in which Author.posts and Post.author
     * refer to each other and author(id: Int!) is the one query field with an argument.
     */
    public static final String GRAPHQL_SCHEMA = "GRAPHQL_SCHEMA";

    /**
     * The Turtle example selects a SHA-256 digest, includes any term matching ".*" in any
     * position, and excludes the rdf and owl namespaces in any position and the rdfs namespace in
     * predicate position. The GENERIC_*_OBF examples fit this: their rdf:type IRI and the rdf: and
     * xsd: namespace IRIs stay readable.
     */
    public static final String OBFUSCATION_CONFIG = "OBFUSCATION_CONFIG";

    /**
     * Its example is just the text "42", the same number used as the property value in the GENERIC
     * examples.
     */
    public static final String PLAINTEXT_INT = "PLAINTEXT_INT";

    /**
     * The map is built once during class initialisation with Guava's ImmutableMap builder, and
     * every constant declared above appears as a key. build() rejects duplicate keys, and put
     * rejects null keys or values, so any such slip makes class initialisation fail rather than
     * silently dropping an entry. A key that is absent returns null from get. Iteration follows
     * insertion order. Each Example only has its value set, through the chained value(...) call,
     * which returns the Example itself; summary and description stay unset. In GENERIC_TURTLE the
     * bare 42 is an xsd:integer by Turtle rules, which is why the N-Triples and N-Quads forms
     * spell out "42"^^xsd:integer. In GENERIC_RDFXML the hasProp element redeclares its default
     * namespace as urn:example:, so its property IRI is urn:example:hasProp and not one under the
     * document's default namespace. TriG examples wrap the triples in an unnamed block for the
     * default graph, while N-Quads examples add a fourth term naming the graph.
     */
    public static final Map<String, Example> EXAMPLE_MAP =
        ImmutableMap.<String, Example>builder()
            .put(GENERIC_TURTLE,
                new Example()
                    .value(
                        "@prefix : <urn:example:> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix drasator: <tag:drasator:api:> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n\n<urn:example:Entity1> a <urn:example:Entity> ;\n\t<urn:example:hasProp> 42 ."))
            .put(GENERIC_TURTLE_OBF, new Example().value(
                "@prefix : <http://api.drasator.com/> .\n@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix drasator: <tag:drasator:api:> .\n\n<tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154> a <tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42> ;\n   <tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7> \"c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2\" ."))
            .put(GENERIC_TRIG, new Example().value(
                "@prefix : <urn:example:> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix drasator: <tag:drasator:api:> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n\n{ \t<urn:example:Entity1> a <urn:example:Entity> ;\n\t\t <urn:example:hasProp> 42 .\n}"))
            .put(GENERIC_TRIG_OBF, new Example().value(
                "@prefix : <http://api.drasator.com/> .\n@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix drasator: <tag:drasator:api:> .\n\n{\n    <tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154> a <tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42> ;\n      <tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7> \"c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2\" .\n}"))
            .put(GENERIC_NTRIPLES, new Example().value(
                "<urn:example:Entity1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <urn:example:Entity> .\n<urn:example:Entity1> <urn:example:hasProp> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer> ."))
            .put(GENERIC_NTRIPLES_OBF, new Example().value(
                "<tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42> .\n<tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154> <tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7> \"c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2\" ."))
            .put(GENERIC_NQUADS, new Example().value(
                "<urn:example:Entity1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <urn:example:Entity> <urn:context> .\n<urn:example:Entity1> <urn:example:hasProp> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer> <urn:context> ."))
            .put(GENERIC_NQUADS_OBF, new Example().value(
                "<tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42> <tag:drasator:api:obf:e603eb75c220e3110eb1d4143ffd6d3abd5679154b55b5d6354699b339940e8b> .\n<tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154> <tag:drasator:api:obf:d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7> \"c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2\" <tag:drasator:api:obf:e603eb75c220e3110eb1d4143ffd6d3abd5679154b55b5d6354699b339940e8b> ."))
            .put(GENERIC_RDFXML, new Example().value(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n\txmlns=\"http://api.drasator.com/\"\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n\txmlns:owl=\"http://www.w3.org/2002/07/owl#\"\n\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n\txmlns:drasator=\"tag:drasator:api:\"\n\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\">\n\n<rdf:Description rdf:about=\"urn:example:Entity1\">\n\t<rdf:type rdf:resource=\"urn:example:Entity\"/>\n\t<hasProp xmlns=\"urn:example:\" rdf:datatype=\"http://www.w3.org/2001/XMLSchema#integer\">42</hasProp>\n</rdf:Description>\n\n</rdf:RDF>"))
            .put(GENERIC_RDFXML_OBF, new Example().value(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n\txmlns=\"http://api.drasator.com/\"\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n\txmlns:owl=\"http://www.w3.org/2002/07/owl#\"\n\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n\txmlns:drasator=\"tag:drasator:api:\"\n\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\">\n\n<rdf:Description rdf:about=\"tag:drasator:api:obf:b55b5d6354699b339940e8be603eb75c220e3110eb1d4143ffd6d3abd5679154\">\n\t<rdf:type rdf:resource=\"tag:drasator:api:obf:9f8e6dca5e5e240793e4ebf3c3a8b23f3654018b38457dbb58a6ba802a120a42\"/>\n\t<d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7 xmlns=\"tag:drasator:api:obf:\" rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">c3ab8ff13720e8ad9047dd39466b3c8974e592c2fa383d4a3960714caef0c4f2</d00c88d06fd10fa223ca9493ab57efa04fdc9b245cb86c22b8cf6de8f99135f7>\n</rdf:Description>\n\n</rdf:RDF>"))
            .put(SPARQL_QUERY, new Example().value(
                "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX : <http://example.org/drasator#>\n \nSELECT ?s ?label WHERE {\n    ?s a :Example ;\n       rdfs:label ?label\n}"))
            .put(SPARQL_UPDATE, new Example().value(
                "PREFIX : <http://example.org/drasator#>\n\nDELETE {\n   ?s a :OldType\n}\nINSERT {\n   ?s a :NewType\n}\nWHERE {\n   ?s a :OldType\n}"))
            .put(SPARQL_RESULTS_XML, new Example().value(
                "<?xml version='1.0' encoding='UTF-8'?>\n<sparql xmlns='http://www.w3.org/2005/sparql-results#'>\n    <head>\n        <variable name='s'/>\n        <variable name='label'/>\n    </head>\n    <results>\n        <result>\n            <binding name='s'>\n                <uri>http://example.org/drasator#Example1</uri>\n            </binding>\n            <binding name='label'>\n                <literal>42</literal>\n            </binding>\n        </result>\n        <result>\n            <binding name='s'>\n                <uri>http://example.org/drasator#Example2</uri>\n            </binding>\n            <binding name='label'>\n                <literal>foo</literal>\n            </binding>\n        </result>\n    </results>\n</sparql>"))
            .put(SPARQL_RESULTS_CSV, new Example().value(
                "s,label\nhttp://example.org/drasator#Example1,42\nhttp://example.org/drasator#Example2,foo"))
            .put(SPARQL_RESULTS_TSV, new Example().value(
                "?s\t?label\n<http://example.org/stardog#Example1>\t\"42\"\n<http://example.org/stardog#Example2>\t\"foo\""))
            .put(QUERY_PLAN_TEXT, new Example().value(
                "prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nprefix : <http://example.org/drasator#>\n\nProjection(?s, ?label) [#625]\n`─ MergeJoin(?s) [#625]\n   +─ Scan[POSC](?s, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>, :Example) [#1]\n   `─ Scan[PSOC](?s, rdfs:label, ?label) [#718K]"))
            .put(STORED_QUERY_TURTLE, new Example().value(
                "@prefix system: <http://system.drasator.com/> .\n\nsystem:QuerymyQuery a system:StoredQuery, system:SharedQuery , system:ReasoningQuery ;\n   system:queryName \"myQuery\" ;\n   system:queryString \"select * {?s ?p ?o}\" ;\n   system:queryCreator \"admin\" ;\n   system:queryDatabase \"myDb\" ."))
            .put(STORED_QUERY_TRIG, new Example().value(
                "@prefix system: <http://system.drasator.com/> .\n\n{\n    system:QuerymyQuery a system:StoredQuery , system:SharedQuery , system:ReasoningQuery ;\n      system:queryName \"myQuery\" ;\n      system:queryString \"select * {?s ?p ?o}\" ;\n      system:queryCreator \"admin\" ;\n      system:queryDatabase \"myDb\" .\n}"))
            .put(STORED_QUERY_NTRIPLESQUADS, new Example().value(
                "<http://system.drasator.com/QuerymyQuery> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://system.drasator.com/StoredQuery> .\n<http://system.drasator.com/QuerymyQuery> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://system.drasator.com/SharedQuery> . \n<http://system.drasator.com/QuerymyQuery> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://system.drasator.com/ReasoningQuery> . \n<http://system.drasator.com/QuerymyQuery> <http://system.drasator.com/queryName> \"myQuery\" .\n<http://system.drasator.com/QuerymyQuery> <http://system.drasator.com/queryString> \"select * {?s ?p ?o}\" .\n<http://system.drasator.com/QuerymyQuery> <http://system.drasator.com/queryCreator> \"admin\" .\n<http://system.drasator.com/QuerymyQuery> <http://system.drasator.com/queryDatabase> \"myDb\" ."))
            .put(STORED_QUERY_RDFXML, new Example().value(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n\txmlns:system=\"http://system.drasator.com/\">\n    <rdf:Description rdf:about=\"http://system.drasator.com/QuerymyQuery\">\n        <rdf:type rdf:resource=\"http://system.drasator.com/StoredQuery\"/>\n        <rdf:type rdf:resource=\"http://system.drasator.com/SharedQuery\"/>\n        <rdf:type rdf:resource=\"http://system.drasator.com/ReasoningQuery\"/>\n        <system:queryName rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">myQuery</system:queryName>\n        <system:queryString rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">select * {?s ?p ?o}</system:queryString>\n        <system:queryCreator rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">admin</system:queryCreator>\n        <system:queryDatabase rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">myDb</system:queryDatabase>\n    </rdf:Description>\n</rdf:RDF>"))
            .put(STORED_FUNCTION, new Example().value(
                "FUNCTION permutation(?n,?r) {\n   (factorial(?n) / factorial((?n - ?r)))\n}"))
            .put(PLAINTEXT_INT, new Example().value("42"))
            .put(ICV_CONSTRAINT_TTL,
                new Example().value(
                    "<urn:Employee> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:Person> ."))
            .put(ICV_CONSTRAINT_RDFXML, new Example().value(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n    <rdf:Description rdf:about=\"urn:Employee\">\n        <subClassOf xmlns=\"http://www.w3.org/2000/01/rdf-schema#\" rdf:resource=\"urn:Person\"/>\n    </rdf:Description>\n</rdf:RDF>"))
            .put(ICV_CONSTRAINT_JSONLD, new Example().value(
                "[\n  {\n    \"@id\": \"urn:Employee\",\n    \"http://www.w3.org/2000/01/rdf-schema#subClassOf\": [\n      {\n        \"@id\": \"urn:Person\"\n      }\n    ]\n  }\n]"))
            .put(REASONING_AXIOM_TTL, new Example().value(
                "<urn:Employee> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:Person> ."))
            .put(REASONING_AXIOM_RDFXML, new Example().value(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n    <rdf:Description rdf:about=\"urn:Employee1\">\n        <rdf:type rdf:resource=\"urn:Person\"/>\n    </rdf:Description>\n</rdf:RDF>"))
            .put(REASONING_AXIOM_JSONLD, new Example().value(
                "[\n    {\n        \"@id\": \"urn:Employee1\",\n        \"@type\": [\n            \"urn:Person\"\n        ]\n    }\n]"))
            .put(ICV_SPARQL_QUERY, new Example().value(
                "SELECT DISTINCT *\nFROM <tag:drasator:api:context:local>\nWHERE {\n   ?x0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <urn:Employee> .\n   FILTER NOT EXISTS {\n      ?x0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <urn:Person> .\n   }\n}"))
            .put(GRAPHQL_SCHEMA, new Example().value(
                "type Author {\n  id: Int!\n  firstName: String\n  lastName: String\n  posts: [Post]\n}type Post {\n  id: Int!\n  title: String\n  author: Author\n  votes: Int\n}type Query {\n  posts: [Post]\n  author(id: Int!): Author\n}\n"))
            .put(ICV_VIOLATIONS, new Example().value(
                "--myBoundary\nContent-Type: application/rdf+xml\n\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n\n<rdf:Description rdf:about=\"urn:Employee\">\n\t<rdf:type rdf:resource=\"http://www.w3.org/2002/07/owl#Class\"/>\n</rdf:Description>\n\n<rdf:Description rdf:about=\"urn:Person\">\n\t<rdf:type rdf:resource=\"http://www.w3.org/2002/07/owl#Class\"/>\n</rdf:Description>\n\n<rdf:Description rdf:about=\"urn:Employee\">\n\t<subClassOf xmlns=\"http://www.w3.org/2000/01/rdf-schema#\" rdf:resource=\"urn:Person\"/>\n</rdf:Description>\n\n</rdf:RDF>\n\n--myBoundary\nContent-Type: application/sparql-results+xml\n\n<?xml version='1.0' encoding='UTF-8'?><sparql xmlns='http://www.w3.org/2005/sparql-results#'><head><variable name='x0'/></head><results><result><binding name='x0'><uri>urn:Employee1</uri></binding></result></results></sparql>\n--myBoundary--"))
            .put(OBFUSCATION_CONFIG, new Example().value(
                "@prefix obf: <tag:drasator:api:obf:> .\n\n[] a obf:Obfuscation ;\n    obf:digest \"SHA-256\" ;\n    obf:include [\n        obf:position obf:any ;\n        obf:pattern \".*\"\n    ] ;\n\n    obf:exclude [\n        obf:position obf:any ;\n        obf:namespace \"rdf\"\n    ] ;\n    obf:exclude [\n        obf:position obf:any ;\n        obf:namespace \"owl\"\n    ] ;\n    obf:exclude [\n        obf:position obf:predicate ;\n        obf:namespace \"rdfs\"\n    ] ;"))
            .build();

}
