package com.drasator.stark.query;

/**
 * A query language, e.g. {@link com.drasator.stark.query.sparql.SPARQL#Language}.
 */
public interface QueryLanguage {
}
