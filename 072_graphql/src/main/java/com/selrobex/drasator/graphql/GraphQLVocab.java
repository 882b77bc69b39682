/*
 * Vocabulary singleton whose terms name the schema type, its contents property, and the graph and
 * schema IRIs.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.IRI;

final class GraphQLVocab extends Vocabulary {

    private GraphQLVocab() {
        super("http://api.vocab.example/graphql/");
    }

    public static final GraphQLVocab INSTANCE = new GraphQLVocab();

    public final IRI contents = term("contents");
    public final IRI Schema = term("Schema");
}
