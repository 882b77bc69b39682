package com.drasator.http.docs.swagger;

import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;

/**
 * Media types of the OpenAPI docs that refer by name to the shared schemas ({@link Schemas#SCHEMA_MAP}) and
 * examples ({@link Examples}) of the docs' components.
 */
public final class SwaggerUtils {

    private SwaggerUtils() {
        throw new AssertionError();
    }

    /**
     * A media type whose schema is the named component schema.
     */
    public static MediaType mediaTypeWithSchema(final String theSchema) {
        return new MediaType().schema(new Schema<>().$ref(theSchema));
    }

    /**
     * A media type with one example, the named component example.
     */
    public static MediaType mediaTypeWithExample(final String theExample) {
        return new MediaType().addExamples(theExample, new Example().$ref(theExample));
    }

    /**
     * The RDF serializations, each with its named example, and JSON-LD described by the named schema.
     */
    public static Content rdfExampleWithJsonSchema(final String theTurtle, final String theTrig, final String theRdfXml,
                                                   final String theNTriples, final String theNQuads,
                                                   final String theJsonLdSchema) {
        return rdfExampleWithNoJsonExample(theTurtle, theTrig, theRdfXml, theNTriples, theNQuads)
                   .addMediaType("application/ld+json", mediaTypeWithSchema(theJsonLdSchema));
    }

    /**
     * The RDF serializations, JSON-LD included, each with its named example.
     */
    public static Content rdfExampleWithJsonExample(final String theTurtle, final String theTrig, final String theRdfXml,
                                                    final String theNTriples, final String theNQuads,
                                                    final String theJsonLdExample) {
        return rdfExampleWithNoJsonExample(theTurtle, theTrig, theRdfXml, theNTriples, theNQuads)
                   .addMediaType("application/ld+json", mediaTypeWithExample(theJsonLdExample));
    }

    /**
     * The RDF serializations but JSON-LD, each with its named example.
     */
    public static Content rdfExampleWithNoJsonExample(final String theTurtle, final String theTrig, final String theRdfXml,
                                                      final String theNTriples, final String theNQuads) {
        return new Content().addMediaType("text/turtle", mediaTypeWithExample(theTurtle))
                            .addMediaType("application/trig", mediaTypeWithExample(theTrig))
                            .addMediaType("application/rdf+xml", mediaTypeWithExample(theRdfXml))
                            .addMediaType("application/n-triples", mediaTypeWithExample(theNTriples))
                            .addMediaType("application/n-quads", mediaTypeWithExample(theNQuads));
    }
}
