/*
 * Builds mapping terms and statements with the RDF API's Values factory, and represents a graph as
 * a LinkedHashSet of Statements, so duplicate statements collapse and insertion order is kept.
 * Lookups scan every statement of the graph, with a null argument matching anything. Graphs passed
 * to the lookups must be collections of Statement, as createGraph makes them.
 */
package eu.raltefen.api.mapping.impl.sesame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.TriplesMap;

/**
 * Mappings as terms and statements of the product's RDF API; graphs are sets of statements.
 */
public class StarkConfiguration implements LibConfiguration {

    @Override
    public Object createResource(String uri) {
        return Values.iri(uri);
    }

    @Override
    public Object createBNode() {
        return Values.bnode();
    }

    @Override
    public Object createTriple(Object subject, Object predicate, Object object) {
        // The casts require the subject to be a Resource, the predicate an IRI and the object a
        // Value; anything else throws ClassCastException.
        return Values.statement((Resource) subject, (IRI) predicate, (Value) object);
    }

    @Override
    public Object createLiteralTriple(Object subject, Object predicate, String object) {
        return Values.statement((Resource) subject, (IRI) predicate, Values.literal(object));
    }

    @Override
    public Object createGraph(Collection<TriplesMap> maps) {
        Set<Statement> aGraph = new LinkedHashSet<>();
        // Takes the union of the maps' statements: a statement produced by two maps is kept once,
        // in the position where it first appeared.
        maps.forEach(m -> aGraph.addAll(m.serialize(Statement.class)));
        return aGraph;
    }

    @Override
    public Object getRDFType() {
        return RDF.TYPE;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Statement> statements(Object theGraph) {
        // Unchecked; a collection holding anything but Statements fails only when the lookup loop
        // reads an element.
        return (Collection<Statement>) theGraph;
    }

    @Override
    public Collection<Object> getSubjects(Object graph, Object predicate, Object object) {
        Set<Object> aResult = new LinkedHashSet<>();
        for (Statement aStmt : statements(graph)) {
            // Null acts as a wildcard, so getSubjects(g, RDF.TYPE, null) returns every subject of
            // a type statement, each once, in first-seen order.
            if ((predicate == null || aStmt.predicate().equals(predicate)) && (object == null || aStmt.object().equals(object))) {
                aResult.add(aStmt.subject());
            }
        }
        return aResult;
    }

    @Override
    public Collection<Object> getObjects(Object graph, Object subject, Object predicate) {
        Set<Object> aResult = new LinkedHashSet<>();
        for (Statement aStmt : statements(graph)) {
            if ((subject == null || aStmt.subject().equals(subject)) && (predicate == null || aStmt.predicate().equals(predicate))) {
                aResult.add(aStmt.object());
            }
        }
        return aResult;
    }

    /**
     * Literals as their lexical forms, other terms as they are.
     */
    @Override
    public Collection<Object> getObjectsAsValues(Object graph, Object subject, Object predicate) {
        Collection<Object> aResult = new ArrayList<>();
        for (Object aObject : getObjects(graph, subject, predicate)) {
            // Resources pass through unchanged. Because the result is a list, two literals with
            // the same lexical form but different datatypes both appear as equal strings.
            aResult.add(aObject instanceof Resource ? aObject : Value.lex((Value) aObject));
        }
        return aResult;
    }

    @Override
    public Class<?> getResourceClass() {
        return Resource.class;
    }

    @Override
    public Class<?> getTripleClass() {
        return Statement.class;
    }

    @Override
    public Class<?> getGraphClass() {
        // Matches createGraph, which returns a LinkedHashSet.
        return Set.class;
    }

    @Override
    public String getLexicalForm(Object value) {
        // Anything that is not a Value falls back to Objects.toString, so null gives the string
        // "null".
        return value instanceof Value ? Value.lex((Value) value) : Objects.toString(value);
    }
}
