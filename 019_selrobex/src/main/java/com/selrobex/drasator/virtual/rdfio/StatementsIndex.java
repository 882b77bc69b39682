/*
 * Groups statements by subject and then by predicate so loaders can fetch the objects for a
 * subject and predicate pair without scanning the whole graph. Single-value lookups take the first
 * object of the stream, so when a pair has several objects the one returned follows hash iteration
 * order. A missing required value throws DrasatorException, while lookupNullableString returns
 * null instead.
 */
package com.selrobex.drasator.virtual.rdfio;

import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class StatementsIndex {
    /**
     * Shared placeholder for unknown subjects, giving an empty stream; it is only ever read.
     */
    private static final SetMultimap<IRI, Statement> EMPTY = HashMultimap.create();

    private final Map<IRI, SetMultimap<IRI, Statement>> spIndexedStatements;

    public StatementsIndex(Map<IRI, SetMultimap<IRI, Statement>> theSpIndexedStatements) {
        spIndexedStatements = theSpIndexedStatements;
    }

    public static StatementsIndex of(Collection<Statement> statements) {
        Map<IRI, SetMultimap<IRI, Statement>> spIndexedStatements = new HashMap<>();
        statements.forEach(stmt -> {
            // The subject is cast to IRI, so a statement with any other kind of subject throws
            // ClassCastException here; equal statements collapse because the multimap holds sets.
            SetMultimap<IRI, Statement> pIndexed = spIndexedStatements.computeIfAbsent((IRI) stmt.subject(), s -> HashMultimap.create());
            pIndexed.put(stmt.predicate(), stmt);
        });
        return new StatementsIndex(spIndexedStatements);
    }

    public Literal lookupLiteral(IRI subject, IRI predicate) {
        // Throws ClassCastException when the first object is an IRI rather than a literal.
        return (Literal) lookupValue(subject, predicate);
    }

    public String lookupString(IRI subject, IRI predicate) {
        return Value.lex(lookupLiteral(subject, predicate));
    }

    public String lookupName(IRI name, IRI predicate) {
        // Returns the local name of the object IRI, so the object must exist and be an IRI.
        return lookupIri(name, predicate).localName();
    }

    public IRI lookupIri(IRI subject, IRI predicate) {
        return (IRI) lookupValue(subject, predicate);
    }

    /**
     * For a subject with no triple for predicate, this throws "Missing required <predicate> value
     * for <subject>".
     */
    public Value lookupValue(IRI subject, IRI predicate) {
        return lookupValues(subject, predicate)
                .findFirst()
                .orElseThrow(() -> new DrasatorException("Missing required " + predicate + " value for " + subject));
    }

    public Stream<Literal> lookupLiterals(IRI subject, IRI predicate) {
        return spIndexedStatements.getOrDefault(subject, EMPTY)
                .get(predicate)
                .stream()
                .map(Statement::object)
                .map(Literal.class::cast);
    }

    public Stream<IRI> lookupIris(IRI subject, IRI predicate) {
        return spIndexedStatements.getOrDefault(subject, EMPTY)
                .get(predicate)
                .stream()
                .map(Statement::object)
                .map(IRI.class::cast);
    }

    public String lookupNullableString(IRI subject, IRI predicate) {
        // Returns null only when no object exists; an object that is not a literal still throws
        // ClassCastException.
        return lookupValues(subject, predicate)
                .map(Literal.class::cast)
                .map(Value::lex)
                .findFirst()
                .orElse(null);
    }

    public Stream<Value> lookupValues(IRI subject, IRI predicate) {
        return spIndexedStatements.getOrDefault(subject, EMPTY)
                .get(predicate)
                .stream()
                .map(Statement::object);
    }
}
