package com.drasator.stark;

import com.drasator.stark.vocabs.RDF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Reading RDF collections (rdf:first / rdf:rest lists).
 */
public final class RDFLists {

    private RDFLists() {
        throw new AssertionError();
    }

    /**
     * The members of the list starting at the node, read from the statements.
     *
     * @throws IllegalArgumentException if the list is malformed: a node without rdf:first, or a cycle
     */
    @Nonnull
    public static List<Value> fromStatements(@Nonnull final Resource theHead, @Nonnull final Iterable<Statement> theStatements) {
        final List<Value> aList = new ArrayList<>();
        final Set<Resource> aVisited = new HashSet<>();
        Resource aNode = theHead;
        while (!RDF.NIL.equals(aNode)) {
            if (!aVisited.add(aNode)) {
                throw new IllegalArgumentException("Cycle in RDF list at " + aNode);
            }
            final Optional<Value> aFirst = Graphs.object(theStatements, aNode, RDF.FIRST);
            final Resource aCurrent = aNode;
            aList.add(aFirst.orElseThrow(() -> new IllegalArgumentException("RDF list node without rdf:first: " + aCurrent)));
            final Optional<Value> aRest = Graphs.object(theStatements, aNode, RDF.REST);
            if (!aRest.isPresent() || !(aRest.get() instanceof Resource)) {
                throw new IllegalArgumentException("RDF list node without rdf:rest: " + aNode);
            }
            aNode = (Resource) aRest.get();
        }
        return aList;
    }
}
