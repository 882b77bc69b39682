/*
 * Builds, prints, compares and converts SHACL property paths. Static factories wrap predicates and
 * sub-paths in node classes: a predicate leaf; unary wrappers (inverse, zero-or-one, and the
 * repeating zero-or-more and one-or-more); and n-ary sequence and alternative lists. Each node
 * dispatches itself to a PropertyPathVisitor and reports the property IRIs it allows. writePath
 * turns a path into RDF statements depth-first, encoding lists as rdf:first/rdf:rest chains.
 * readPath rebuilds the path by consuming those statements in exactly the order writePath emitted
 * them, so the two must stay in step.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Queues;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Classes and helpers for SHACL property paths.
 */
public class PropertyPaths {

    /**
     * A predicate in a SHACL property path.
     *
     * @param pred a predicate in a SHACL property path
     */
    public static PredicatePath predicate(final IRI pred) {
        return new PredicatePath(pred);
    }

    /**
     * Prefixes a property path with ^ (inverse path in SPARQL syntax).
     *
     * @param thePath a property path
     */
    public static InversePath inverse(final PropertyPath thePath) {
        return new InversePath(thePath);
    }

    /**
     * Suffixes a property path with * (zeroOrMore modifier in SPARQL syntax).
     *
     * @param thePath a property path
     */
    public static ZeroOrMorePath zeroOrMore(final PropertyPath thePath) {
        return new ZeroOrMorePath(thePath);
    }

    /**
     * Suffixes a property path with ? (zeroOrOne modifier in SPARQL syntax).
     *
     * @param thePath a property path
     */
    public static ZeroOrOnePath zeroOrOne(final PropertyPath thePath) {
        return new ZeroOrOnePath(thePath);
    }

    /**
     * Suffixes a property path with + (oneOrMore modifier in SPARQL syntax).
     *
     * @param thePath a property path
     */
    public static OneOrMorePath oneOrMore(final PropertyPath thePath) {
        return new OneOrMorePath(thePath);
    }

    /**
     * A SHACL path sequence (rdf:List of at least 1 path).
     *
     * @param thePaths at least one path
     */
    public static SequencePath sequence(final PropertyPath... thePaths) {
        // ImmutableList.copyOf copies the array, so later changes to it do not affect the path,
        // and it throws NullPointerException on a null element; an empty array makes the NaryPath
        // constructor throw IllegalArgumentException.
        return new SequencePath(ImmutableList.copyOf(thePaths));
    }

    /**
     * A SHACL path sequence (rdf:List of at least 1 path).
     *
     * @param thePaths at least one path
     */
    public static SequencePath sequence(final Iterable<PropertyPath> thePaths) {
        return new SequencePath(ImmutableList.copyOf(thePaths));
    }

    /**
     * A SHACL path alternative (rdf:List of at least 1 path).
     *
     * @param thePaths at least one path
     */
    public static AlternativePath alternative(final PropertyPath... thePaths) {
        // Same copying and checks as sequence, but the result is read as a choice between branches
        // rather than consecutive steps.
        return new AlternativePath(ImmutableList.copyOf(thePaths));
    }

    /**
     * A SHACL path alternative (rdf:List of at least 1 path).
     *
     * @param thePaths at least one path
     */
    public static AlternativePath alternative(final Iterable<PropertyPath> thePaths) {
        return new AlternativePath(ImmutableList.copyOf(thePaths));
    }

    /**
     * Leaf path naming one predicate IRI; equality and hash depend only on that IRI, and toString
     * wraps it in angle brackets, e.g. <p>.
     */
    public static class PredicatePath implements PropertyPath {
        private final IRI mPredicate;

        private PredicatePath(IRI pred) {
            mPredicate = pred;
        }

        public IRI getPredicate() {
            return mPredicate;
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // ImmutableSet.of throws NullPointerException if the predicate is null, so a path
            // built from a null IRI fails here.
            return ImmutableSet.of(mPredicate);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            PredicatePath that = (PredicatePath) obj;
            return Objects.equals(mPredicate, that.mPredicate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mPredicate);
        }

        @Override
        public String toString() {
            return "<" + mPredicate + ">";
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    /**
     * Base for paths wrapping exactly one inner path; by default it allows the same properties as
     * the inner path, and subclasses append or prepend their operator in toString.
     */
    public static abstract class UnaryPath implements PropertyPath {

        private final PropertyPath mPath;

        /**
         * The private constructor means only classes nested in PropertyPaths can extend UnaryPath.
         */
        private UnaryPath(PropertyPath thePath) {
            mPath = thePath;
        }

        public PropertyPath getPath() {
            return mPath;
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            return getPath().getAllowedProperties();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The getClass comparison keeps, for example, an InversePath and a ZeroOrOnePath over
            // the same inner path from comparing equal, even though only mPath is compared below.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            UnaryPath that = (UnaryPath) obj;
            return Objects.equals(mPath, that.mPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mPath);
        }

        @Override
        public String toString() {
            // A bare predicate prints as is and anything else is parenthesised;
            // zeroOrMore(sequence(a, b)) prints as (<a>/<b>)* because the sequence prints as
            // <a>/<b>.
            return mPath instanceof PredicatePath
                   ? mPath.toString()
                   : "(" + mPath + ")";
        }
    }

    /**
     * A SHACL Inverse path.
     */
    public static class InversePath extends UnaryPath {
        private InversePath(PropertyPath thePath) {
            super(thePath);
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // Reports no properties whatever the inner path is, overriding the UnaryPath
            // delegation; inverse(predicate(p)) yields an empty set.
            return ImmutableSet.of();
        }

        @Override
        public String toString() {
            // inverse(predicate(p)) prints as ^<p>, and an inverse of a compound path prints with
            // parentheses, such as ^(<a>|<b>).
            return "^" + super.toString();
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    /**
     * Package-private base for repetition paths that stores the minimum repetition count, which
     * its constructors set to 0 for ZeroOrMorePath and 1 for OneOrMorePath.
     */
    static abstract class RecursivePath extends UnaryPath {

        protected final int mMinRecursion;

        private RecursivePath(PropertyPath thePath, int theMinRecursion) {
            super(thePath);
            mMinRecursion = theMinRecursion;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            RecursivePath that = (RecursivePath) obj;
            // mMinRecursion is compared too, although the getClass check already separates the two
            // subclasses.
            return Objects.equals(getPath(), that.getPath()) && mMinRecursion == that.mMinRecursion;
        }

        public int hashCode() {
            return Objects.hash(getPath()) * mMinRecursion;
        }
    }

    /**
     * A SHACL ZeroOrMore path.
     */
    public static class ZeroOrMorePath extends RecursivePath {

        private ZeroOrMorePath(PropertyPath thePath) {
            super(thePath, 0);
        }

        @Override
        public String toString() {
            return super.toString() + "*";
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    /**
     * A SHACL OneOrMore path.
     */
    public static class OneOrMorePath extends RecursivePath {

        private OneOrMorePath(PropertyPath thePath) {
            super(thePath, 1);
        }

        @Override
        public String toString() {
            return super.toString() + "+";
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    /**
     * A SHACL ZeroOrOne path.
     */
    public static class ZeroOrOnePath extends UnaryPath {

        /**
         * Extends UnaryPath directly rather than RecursivePath, so it carries no minimum count and
         * uses UnaryPath equality.
         */
        private ZeroOrOnePath(PropertyPath thePath) {
            super(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + "?";
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    /**
     * Base for paths over an ordered list of sub-paths; the list is kept as given, so the
     * factories pass an ImmutableList while the public subclass constructors accept any list.
     */
    public static abstract class NaryPath implements PropertyPath {
        private final List<PropertyPath> mPaths;

        private NaryPath(List<PropertyPath> thePaths) {
            // An empty list is rejected with IllegalArgumentException, so every sequence or
            // alternative has at least one element.
            Preconditions.checkArgument(!thePaths.isEmpty());
            mPaths = thePaths;
        }

        public List<PropertyPath> getPaths() {
            return mPaths;
        }

        protected abstract PropertyPath create(List<PropertyPath> thePaths);

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            NaryPath that = (NaryPath) obj;
            // List equality is order-sensitive, so sequence(a, b) and sequence(b, a) differ.
            return Objects.equals(getPaths(), that.getPaths());
        }

        @Override
        public int hashCode() {
            return Objects.hash(mPaths);
        }

        /**
         * Joins the sub-paths' own strings with the separator and adds no outer parentheses;
         * enclosing unary paths add those.
         */
        public String toString(char theSeparator) {
            return Joiner.on(theSeparator).join(mPaths);
        }
    }

    public static class SequencePath extends NaryPath {
        public SequencePath(List<PropertyPath> thePaths) {
            super(thePaths);
        }

        protected PropertyPath create(List<PropertyPath> thePaths) {
            return new SequencePath(thePaths);
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // Only the first step is consulted: sequence(p, q) gives {p}, and sequence(inverse(p),
            // q) gives an empty set.
            return getPaths().get(0).getAllowedProperties();
        }

        @Override
        public String toString() {
            return toString('/');
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    public static class AlternativePath extends NaryPath {
        public AlternativePath(List<PropertyPath> thePaths) {
            super(thePaths);
        }

        protected PropertyPath create(List<PropertyPath> thePaths) {
            return new AlternativePath(thePaths);
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // Union over every branch: alternative(p, inverse(q), sequence(r, s)) gives {p, r},
            // and an IRI reached through several branches appears once.
            return getPaths().stream().flatMap(p -> p.getAllowedProperties().stream()).collect(Collectors.toSet());
        }

        @Override
        public String toString() {
            return toString('|');
        }

        @Override
        public void accept(PropertyPathVisitor theVisitor) {
            theVisitor.visit(this);
        }
    }

    /**
     * Writes a property path as RDF statements.
     *
     * @param graph the consumer receiving the statements
     * @param subj the subject the path is attached to
     * @param pred the predicate linking the subject to the path
     * @param path the path to write
     */
    public static void writePath(final Consumer<Statement> graph, final Resource subj, final IRI pred, final PropertyPath path) {
        // A predicate path adds one statement whose object is the predicate IRI itself; no blank
        // node is created, which is why readPath consumes nothing for an IRI.
        if (path instanceof PropertyPaths.PredicatePath) {
            graph.accept(Values.statement(subj, pred, ((PredicatePath) path).getPredicate()));
        }
        else if (path instanceof PropertyPaths.SequencePath) {
            // A sequence is written as an RDF list whose head node is linked straight from subj,
            // so the list node itself stands for the path.
            writePaths(graph, subj, pred, ((SequencePath) path).getPaths().iterator());
        }
        else {
            // Every other kind gets a fresh blank node linked from subj, and then one statement
            // from that node whose predicate is the SHACL keyword for the path kind.
            Resource pathRes = Values.bnode();
            graph.accept(Values.statement(subj, pred, pathRes));

            if (path instanceof PropertyPaths.InversePath) {
                writePath(graph, pathRes, SHACL.inversePath, ((InversePath) path).getPath());
            }
            else if (path instanceof PropertyPaths.ZeroOrMorePath) {
                writePath(graph, pathRes, SHACL.zeroOrMorePath, ((ZeroOrMorePath) path).getPath());
            }
            else if (path instanceof PropertyPaths.ZeroOrOnePath) {
                writePath(graph, pathRes, SHACL.zeroOrOnePath, ((ZeroOrOnePath) path).getPath());
            }
            else if (path instanceof PropertyPaths.OneOrMorePath) {
                writePath(graph, pathRes, SHACL.oneOrMorePath, ((OneOrMorePath) path).getPath());
            }
            else if (path instanceof PropertyPaths.AlternativePath) {
                // The branches form an RDF list hanging off the blank node under
                // sh:alternativePath.
                writePaths(graph, pathRes, SHACL.alternativePath, ((AlternativePath) path).getPaths().iterator());
            }
        }
    }

    /**
     * For paths [a, b] this emits, in order: (subj pred _:l1), (_:l1 rdf:first a), (_:l1 rdf:rest
     * _:l2), (_:l2 rdf:first b), (_:l2 rdf:rest rdf:nil). Each element is written fully before the
     * next list cell, and recursion depth grows with list length.
     */
    private static void writePaths(final Consumer<Statement> graph, final Resource subj, final IRI pred, final Iterator<PropertyPath> paths) {
        if (paths.hasNext()) {
            Resource listRes = Values.bnode();
            graph.accept(Values.statement(subj, pred, listRes));
            writePath(graph, listRes, RDF.FIRST, paths.next());
            writePaths(graph, listRes, RDF.REST, paths);
        }
        else {
            // An exhausted iterator ends the list with rdf:nil.
            graph.accept(Values.statement(subj, pred, RDF.NIL));
        }
    }

    /**
     * Reads a property path from RDF statements.
     *
     * @param statements the statements describing the path, in the order they were written
     * @param path the value denoting the path
     * @return the property path
     */
    public static PropertyPath readPath(final CloseableIterator<Statement> statements, final Value path) {
        // Precondition: the statement whose object is path has already been consumed by the
        // caller, so the next statement, if path is a blank node, must have path as its subject.
        if (path instanceof IRI) {
            return predicate((IRI) path);
        }
        else {
            // Running out of statements or meeting the wrong subject raises IllegalStateException
            // rather than returning a partial path.
            Preconditions.checkState(statements.hasNext(), "Expecting a SHACL path but no triples left");

            Statement stmt = statements.next();
            Resource subj = stmt.subject();

            Preconditions.checkState(path.equals(subj), "Expecting subject %s but got: %s", path, subj);

            IRI pred = stmt.predicate();
            Value obj = stmt.object();

            if (pred.equals(SHACL.inversePath)) {
                return inverse(readPath(statements, obj));
            }
            else if (pred.equals(SHACL.zeroOrMorePath)) {
                return zeroOrMore(readPath(statements, obj));
            }
            else if (pred.equals(SHACL.zeroOrOnePath)) {
                return zeroOrOne(readPath(statements, obj));
            }
            else if (pred.equals(SHACL.oneOrMorePath)) {
                return oneOrMore(readPath(statements, obj));
            }
            else if (pred.equals(SHACL.alternativePath)) {
                return alternative(readPathList(statements, obj));
            }
            else if (pred.equals(RDF.FIRST)) {
                PropertyPath first = readPath(statements, obj);
                return sequence(readPathRest(statements, subj, first));
            }
            else {
                throw new IllegalStateException("Expecting a SHACL path but got: " + stmt);
            }
        }
    }

    /**
     * rdf:nil ends the list with an empty mutable deque, so callers can prepend elements; an
     * alternative whose list is just rdf:nil then fails in the NaryPath constructor.
     */
    private static Deque<PropertyPath> readPathList(final CloseableIterator<Statement> statements, final Value path) {
        if (path.equals(RDF.NIL)) {
            return Queues.newArrayDeque();
        }
        else {
            Preconditions.checkState(statements.hasNext(), "Expecting rdf:first but no triples left");

            Statement stmt = statements.next();
            // The subject is checked before the predicate, so a statement about another node is
            // reported as a malformed list even if its predicate is rdf:first.
            Preconditions.checkState(stmt.subject().equals(path), "Malformed rdf:List: %s != %s", stmt.subject(), path);

            Value value = stmt.object();

            Preconditions.checkState(stmt.predicate().equals(RDF.FIRST), "Expecting rdf:first but got: %s", stmt);

            PropertyPath first = readPath(statements, value);
            return readPathRest(statements, path, first);
        }
    }

    /**
     * Reads the rdf:rest statement of the same list node, recurses into the remainder, then
     * prepends first; for [a, b] the innermost call returns [], b is added to give [b], and then a
     * is added to give [a, b].
     */
    private static Deque<PropertyPath> readPathRest(final CloseableIterator<Statement> statements, final Value listRes, final PropertyPath first) {
        Preconditions.checkState(statements.hasNext(), "Expecting rdf:rest but no triples left");

        Statement stmt = statements.next();
        Value value = stmt.object();

        Preconditions.checkState(stmt.predicate().equals(RDF.REST), "Expecting rdf:rest but got: %s", stmt);
        Preconditions.checkState(stmt.subject().equals(listRes), "Malformed rdf:List: %s != %s", stmt.subject(), listRes);

        Deque<PropertyPath> list = readPathList(statements, value);
        list.addFirst(first);
        return list;
    }
}
