/*
 * Helpers that stream, filter and reshape statement collections, plus a test of equality up to a
 * renaming of blank nodes. That test compares sizes, plain equality and the statements without
 * blank nodes. It then passes the statements with blank nodes to a backtracking search, where bind
 * keeps a one-to-one mapping between the two graphs' blank nodes.
 */
package com.drasator.stark;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Functions on graphs (collections of statements).
 */
public final class Graphs {

    private Graphs() {
        throw new AssertionError();
    }

    /**
     * A Collection streams directly; any other Iterable becomes a sequential stream through its
     * spliterator.
     */
    private static Stream<Statement> stream(final Iterable<Statement> theGraph) {
        return theGraph instanceof Collection ? ((Collection<Statement>) theGraph).stream() : StreamSupport.stream(theGraph.spliterator(), false);
    }

    /**
     * The statements of the graph moved into the context.
     */
    @Nonnull
    public static Set<Statement> applyContext(@Nonnull final Iterable<Statement> theGraph, final Resource theContext) {
        // Collected into a LinkedHashSet, so statements that become identical once moved into the
        // context collapse into one, in the order first seen.
        return stream(theGraph).map(aStmt -> Statements.APPLY_CONTEXT.apply(aStmt, theContext))
                               .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The statements of the graph that the predicate accepts (e.g. a {@link StatementPattern}).
     */
    @Nonnull
    public static Stream<Statement> matching(@Nonnull final Iterable<Statement> theGraph, @Nonnull final Predicate<Statement> thePattern) {
        return stream(theGraph).filter(thePattern);
    }

    /**
     * The distinct subjects of the graph.
     */
    @Nonnull
    public static Set<Resource> subjects(@Nonnull final Iterable<Statement> theGraph) {
        return stream(theGraph).map(Statement::subject).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * An object of a statement of the graph with the subject and predicate, if there is one.
     */
    @Nonnull
    public static Optional<Value> object(@Nonnull final Iterable<Statement> theGraph, final Resource theSubject, final IRI thePredicate) {
        // With several matches, the first in the graph's iteration order wins; the result is empty
        // when none match.
        return matching(theGraph, StatementPattern.sp(theSubject, thePredicate)).map(Statement::object).findFirst();
    }

    /**
     * Whether two graphs are equal up to a renaming of their blank nodes.
     */
    public static boolean isomorphic(@Nonnull final Iterable<Statement> theFirst, @Nonnull final Iterable<Statement> theSecond) {
        final Set<Statement> aFirst = ImmutableSet.copyOf(theFirst);
        final Set<Statement> aSecond = ImmutableSet.copyOf(theSecond);
        if (aFirst.size() != aSecond.size()) {
            return false;
        }
        // Fast path for graphs that use identical blank node ids.
        if (aFirst.equals(aSecond)) {
            return true;
        }
        final List<Statement> aFirstBNodeStmts = new ArrayList<>();
        for (Statement aStmt : aFirst) {
            // A statement without blank nodes must appear as is in the second graph. With equal
            // sizes and equal blank node counts, this forces the plain statements of both graphs
            // to coincide.
            if (hasBNode(aStmt)) {
                aFirstBNodeStmts.add(aStmt);
            }
            else if (!aSecond.contains(aStmt)) {
                return false;
            }
        }
        final List<Statement> aSecondBNodeStmts = aSecond.stream().filter(Graphs::hasBNode).collect(Collectors.toList());
        if (aFirstBNodeStmts.size() != aSecondBNodeStmts.size()) {
            return false;
        }
        // Example: {_:a p _:b} against {_:x p _:y} binds a to x and b to y and succeeds. Against
        // {_:x p _:x} it fails, because binding b to x is refused once x already answers for a.
        return match(aFirstBNodeStmts, 0, new ArrayList<>(aSecondBNodeStmts), new HashMap<>(), new HashMap<>());
    }

    private static boolean hasBNode(final Statement theStmt) {
        // The predicate is not checked; match compares predicates by plain equality.
        return theStmt.subject() instanceof BNode || theStmt.object() instanceof BNode || theStmt.context() instanceof BNode;
    }

    /**
     * Backtracking search for a blank node mapping that maps each remaining statement onto a distinct one of the
     * other graph.
     */
    private static boolean match(final List<Statement> theStmts, final int theIndex, final List<Statement> theCandidates,
                                 final Map<BNode, BNode> theMapping, final Map<BNode, BNode> theInverse) {
        // Every statement has found its own partner.
        if (theIndex == theStmts.size()) {
            return true;
        }
        final Statement aStmt = theStmts.get(theIndex);
        // Loops over a copy because recursion shrinks and regrows the candidate list. Each
        // candidate can serve only one statement.
        for (Statement aCandidate : new ArrayList<>(theCandidates)) {
            if (!aStmt.predicate().equals(aCandidate.predicate())) {
                continue;
            }
            // Fresh copies for each candidate, so bindings made for a rejected candidate or a
            // failed deeper branch do not leak into the next try.
            final Map<BNode, BNode> aMapping = new HashMap<>(theMapping);
            final Map<BNode, BNode> aInverse = new HashMap<>(theInverse);
            if (bind(aStmt.subject(), aCandidate.subject(), aMapping, aInverse)
                && bind(aStmt.object(), aCandidate.object(), aMapping, aInverse)
                && bind(aStmt.context(), aCandidate.context(), aMapping, aInverse)) {
                theCandidates.remove(aCandidate);
                if (match(theStmts, theIndex + 1, theCandidates, aMapping, aInverse)) {
                    return true;
                }
                // Backtrack: the candidate goes back into the pool for later choices.
                theCandidates.add(aCandidate);
            }
        }
        return false;
    }

    private static boolean bind(final Value theFirst, final Value theSecond, final Map<BNode, BNode> theMapping,
                                final Map<BNode, BNode> theInverse) {
        if (theFirst instanceof BNode && theSecond instanceof BNode) {
            final BNode aMapped = theMapping.get(theFirst);
            if (aMapped != null) {
                return aMapped.equals(theSecond);
            }
            // The inverse map keeps the mapping one-to-one: a second-graph node already paired
            // with another first-graph node cannot be taken again.
            if (theInverse.containsKey(theSecond)) {
                return false;
            }
            theMapping.put((BNode) theFirst, (BNode) theSecond);
            theInverse.put((BNode) theSecond, (BNode) theFirst);
            return true;
        }
        // Any other pair, including a blank node against an IRI or a literal, must be equal as is.
        return theFirst.equals(theSecond);
    }
}
