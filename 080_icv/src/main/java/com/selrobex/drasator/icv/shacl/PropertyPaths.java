package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Queues;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.statement;

/**
 * A series of static methods for SHACL {@link PropertyPath property paths}.
 * <p>
 * <blockquote><a href="https://www.w3.org/TR/shacl/#property-paths">https://www.w3.org/TR/shacl/#property-paths</a></blockquote>
 */
public class PropertyPaths {

    /**
     * Create a predicate path, or, the path to a single property.
     * <p>
     * Example, <i>ex:prop</i>
     *
     * @param pred The property
     * @return A new predicate path
     */
    public static PredicatePath predicate(IRI pred) {
        // A predicate path is the only kind writePath emits as a plain IRI object. readPath turns
        // any IRI node back into one.
        return new PredicatePath(pred);
    }

    /**
     * Create an inverse path.
     * <p>
     * Example, <i>^path</i>
     *
     * @param path The path to inverse
     * @return A new inverse path
     */
    public static InversePath inverse(PropertyPath path) {
        return new InversePath(path);
    }

    /**
     * A zero or more path
     * <p>
     * Example, <i>path*</i>
     *
     * @param path The path to use
     * @return A new zero or more path
     */
    public static ZeroOrMorePath zeroOrMore(PropertyPath path) {
        return new ZeroOrMorePath(path);
    }

    /**
     * A zero or one path
     * <p>
     * Example, <i>path?</i>
     *
     * @param path The path to use
     * @return A new zero or one path
     */
    public static ZeroOrOnePath zeroOrOne(PropertyPath path) {
        return new ZeroOrOnePath(path);
    }

    /**
     * A one or more path
     * <p>
     * Example, <i>path+</i>
     *
     * @param path The path to use
     * @return A new one or more path
     */
    public static OneOrMorePath oneOrMore(PropertyPath path) {
        return new OneOrMorePath(path);
    }

    /**
     * A sequence path
     * <p>
     * Example, <i>path1/path2</i>
     *
     * @param paths The paths to use in the sequence
     * @return A new sequence path
     */
    public static SequencePath sequence(PropertyPath... paths) {
        // Copied into an ImmutableList, which rejects null elements. NaryPath rejects an empty
        // list.
        return new SequencePath(ImmutableList.copyOf(paths));
    }

    /**
     * A sequence path
     * <p>
     * Example, <i>path1/path2</i>
     *
     * @param paths The paths to use in the sequence
     * @return A new sequence path
     */
    public static SequencePath sequence(Iterable<PropertyPath> paths) {
        return new SequencePath(ImmutableList.copyOf(paths));
    }

    /**
     * An alternative path
     * <p>
     * Example, <i>path1|path2</i>
     *
     * @param paths The paths to use in the alternative
     * @return A new alternative path
     */
    public static AlternativePath alternative(PropertyPath... paths) {
        return new AlternativePath(ImmutableList.copyOf(paths));
    }

    /**
     * An alternative path
     * <p>
     * Example, <i>path1|path2</i>
     *
     * @param paths The paths to use in the alternative
     * @return A new alternative path
     */
    public static AlternativePath alternative(Iterable<PropertyPath> paths) {
        return new AlternativePath(ImmutableList.copyOf(paths));
    }

    /**
     * Represents a {@link IRI property}
     */
    public static class PredicatePath implements PropertyPath {

        private final IRI mPredicate;

        /**
         * Constructors are private, so paths are created only through the static factories.
         */
        private PredicatePath(IRI pred) {
            mPredicate = pred;
        }

        /**
         * Returns the {@link IRI property} rooting this path
         *
         * @return The {@link IRI property} rooting this path
         */
        public IRI getPredicate() {
            return mPredicate;
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            return ImmutableSet.of(mPredicate);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            else if (obj == null || getClass() != obj.getClass()) {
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
    }

    /**
     * Represents a unary path containing a single path
     */
    public static abstract class UnaryPath implements PropertyPath {
        private final PropertyPath mPath;

        private UnaryPath(PropertyPath thePath) {
            mPath = thePath;
        }

        /**
         * Returns the contained path
         *
         * @return The contained path
         */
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
            else if (obj == null || getClass() != obj.getClass()) {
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
            // Parentheses are added only around non-predicate inner paths. For example, inverse of
            // <p> prints ^<p>, and inverse of the sequence <a>/<b> prints ^(<a>/<b>).
            return mPath instanceof PredicatePath ? mPath.toString() : "(" + mPath + ")";
        }
    }


    /**
     * Represents the reverse path direction
     */
    public static class InversePath extends UnaryPath {

        private InversePath(PropertyPath thePath) {
            super(thePath);
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // An inverse path reports no allowed properties. Any unary path wrapping it inherits
            // that empty set.
            return ImmutableSet.of();
        }

        @Override
        public String toString() {
            return "^" + super.toString();
        }
    }

    /**
     * The base class for all recursive paths
     */
    abstract static class RecursivePath extends UnaryPath {

        /**
         * 0 for zero-or-more and 1 for one-or-more.
         */
        protected final int mMinRecursion;

        private RecursivePath(PropertyPath thePath, int theMinRecursion) {
            super(thePath);
            mMinRecursion = theMinRecursion;
        }

        @Override
        public boolean equals(Object obj) {
            // The class check already keeps a zero-or-more and a one-or-more over the same path
            // unequal, before the minimum is compared.
            if (this == obj) {
                return true;
            }
            else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            RecursivePath that = (RecursivePath) obj;
            return Objects.equals(getPath(), that.getPath()) && this.mMinRecursion == that.mMinRecursion;
        }

        @Override
        public int hashCode() {
            return Objects.hash(getPath()) * mMinRecursion;
        }
    }

    /**
     * Represents the zero or more recursive path,
     */
    public static class ZeroOrMorePath extends RecursivePath {

        private ZeroOrMorePath(PropertyPath thePath) {
            super(thePath, 0);
        }

        @Override
        public String toString() {
            return super.toString() + "*";
        }
    }

    /**
     * Represents the one or more recursive path,
     */
    public static class OneOrMorePath extends RecursivePath {

        private OneOrMorePath(PropertyPath thePath) {
            super(thePath, 1);
        }

        @Override
        public String toString() {
            return super.toString() + "+";
        }
    }

    /**
     * Represents the zero or one path,
     */
    public static class ZeroOrOnePath extends UnaryPath {

        /**
         * Not a RecursivePath, so equality depends only on the class and the inner path.
         */
        private ZeroOrOnePath(PropertyPath thePath) {
            super(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + "?";
        }
    }

    /**
     * Represents a N-ary path which contains multiple other paths
     */
    public static abstract class NaryPath implements PropertyPath {
        private final List<PropertyPath> mPaths;

        private NaryPath(List<PropertyPath> thePaths) {
            // An empty list is rejected with IllegalArgumentException.
            checkArgument(!thePaths.isEmpty());

            // Stored by reference. The factories pass immutable copies, but the public subclass
            // constructors keep whatever list they are given.
            mPaths = thePaths;
        }

        /**
         * Returns the contained paths
         *
         * @return The contained paths
         */
        public List<PropertyPath> getPaths() {
            return mPaths;
        }

        protected abstract PropertyPath create(List<PropertyPath> thePaths);

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            NaryPath that = (NaryPath) obj;
            return Objects.equals(getPaths(), that.getPaths());
        }

        @Override
        public int hashCode() {
            return Objects.hash(mPaths);
        }

        /**
         * Join the paths using the provided separator
         *
         * @param theSeparator The separator to use between paths
         * @return A string containing the paths joined via a character separator
         */
        public String toString(char theSeparator) {
            return Joiner.on(theSeparator).join(mPaths);
        }
    }

    /**
     * Represents a sequence of paths
     */
    public static class SequencePath extends NaryPath {
        public SequencePath(List<PropertyPath> thePaths) {
            super(thePaths);
        }

        @Override
        protected PropertyPath create(List<PropertyPath> thePaths) {
            return new SequencePath(thePaths);
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // Only the first step counts. For example, <a>/<b> allows {a}.
            return getPaths().get(0).getAllowedProperties();
        }

        @Override
        public String toString() {
            return toString('/');
        }
    }

    /**
     * Represents an alternative path or, is present in one of the contained paths
     */
    public static class AlternativePath extends NaryPath {
        public AlternativePath(List<PropertyPath> thePaths) {
            super(thePaths);
        }

        @Override
        protected PropertyPath create(List<PropertyPath> thePaths) {
            return new AlternativePath(thePaths);
        }

        @Override
        public Set<IRI> getAllowedProperties() {
            // The union over all branches. For example, <a>|<b>|^<c> allows {a, b}.
            return getPaths().stream().flatMap(p -> p.getAllowedProperties().stream())
                             .collect(Collectors.toSet());
        }

        @Override
        public String toString() {
            return toString('|');
        }
    }

    /**
     * Writes a {@link PropertyPath property path} to triples, by adding the required triples
     * to the provided graph. Will create intermediate blank nodes to connect individual
     * paths.
     *
     * @param graph The graph to append to
     * @param subj The subject of the path
     * @param pred The path root, typically {@link SHACL#path} for a {@link com.selrobex.drasator.icv.shacl.PropertyShape}
     * @param path The path to serialize
     */
    public static void writePath(Consumer<Statement> graph, Resource subj, IRI pred, PropertyPath path) {
        // A sequence is written as an rdf:List hung directly off subj, with no wrapping blank
        // node. Every other non-predicate path gets one.
        if (path instanceof PredicatePath) {
            graph.accept(statement(subj, pred, ((PredicatePath) path).getPredicate()));
        }
        else if (path instanceof SequencePath) {
            writePaths(graph, subj, pred, ((SequencePath) path).getPaths().iterator());
        }
        else {
            // For example, ^<p> becomes (subj pred _:b) followed by (_:b sh:inversePath <p>).
            final Resource pathRes = bnode();

            graph.accept(statement(subj, pred, pathRes));

            if (path instanceof InversePath) {
                writePath(graph, pathRes, SHACL.inversePath, ((InversePath) path).getPath());
            }
            else if (path instanceof ZeroOrMorePath) {
                writePath(graph, pathRes, SHACL.zeroOrMorePath, ((ZeroOrMorePath) path).getPath());
            }
            else if (path instanceof ZeroOrOnePath) {
                writePath(graph, pathRes, SHACL.zeroOrOnePath, ((ZeroOrOnePath) path).getPath());
            }
            else if (path instanceof OneOrMorePath) {
                writePath(graph, pathRes, SHACL.oneOrMorePath, ((OneOrMorePath) path).getPath());
            }
            else if (path instanceof AlternativePath) {
                writePaths(graph, pathRes, SHACL.alternativePath, ((AlternativePath) path).getPaths().iterator());
            }
        }
    }

    /**
     * Emits an rdf:List whose cells are fresh blank nodes. Each cell's rdf:first subtree is
     * written completely before its rdf:rest, and an exhausted iterator ends the list with
     * rdf:nil. readPath depends on exactly this depth-first order.
     */
    private static void writePaths(Consumer<Statement> graph, Resource subj, IRI pred, Iterator<PropertyPath> paths) {
        if (paths.hasNext()) {
            final Resource listRes = bnode();

            graph.accept(statement(subj, pred, listRes));

            final PropertyPath path = paths.next();
            writePath(graph, listRes, RDF.FIRST, path);
            writePaths(graph, listRes, RDF.REST, paths);
        }
        else {
            graph.accept(statement(subj, pred, RDF.NIL));
        }
    }

    /**
     * Reads a series of triples into a {@link PropertyPath}
     *
     * @param statements The triples for this path
     * @param path The current node to evaluate
     * @return The property path
     */
    public static PropertyPath readPath(CloseableIterator<Statement> statements, Value path) {
        // An IRI node consumes no statements.
        if (path instanceof IRI) {
            return predicate((IRI) path);
        }

        // Any other node must be the subject of the next statement. The statement linking to this
        // node must already have been consumed by the caller.
        checkState(statements.hasNext(), "Expecting a SHACL path but no triples left");

        Statement stmt = statements.next();

        final Resource subj = stmt.subject();

        checkState(path.equals(subj), "Expecting subject %s but got: %s", path, subj);

        final IRI pred = stmt.predicate();
        final Value obj = stmt.object();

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

            // Sequences read here always have at least one element, since the first one was just
            // read.
            return sequence(readPathRest(statements, subj, first));
        }
        else {
            throw new IllegalStateException("Expecting a SHACL path but got: " + stmt);
        }
    }

    /**
     * rdf:nil yields an empty deque and consumes nothing. Otherwise the next statement must be
     * this cell's rdf:first.
     */
    private static Deque<PropertyPath> readPathList(CloseableIterator<Statement> statements, Value path) {
        if (path.equals(RDF.NIL)) {
            return Queues.newArrayDeque();
        }

        checkState(statements.hasNext(), "Expecting rdf:first but no triples left");

        Statement stmt = statements.next();

        checkState(stmt.subject().equals(path), "Malformed rdf:List: %s != %s", stmt.subject(), path);

        Value value = stmt.object();

        checkState(stmt.predicate().equals(RDF.FIRST), "Expecting rdf:first but got: %s", stmt);

        final PropertyPath first = readPath(statements, value);

        return readPathRest(statements, path, first);
    }

    /**
     * The next statement must be rdf:rest on the same cell. The tail is read first and the head
     * added in front, so the list keeps its written order. Recursion depth grows with the list
     * length.
     */
    private static Deque<PropertyPath> readPathRest(CloseableIterator<Statement> statements, Value listRes, PropertyPath first) {
        checkState(statements.hasNext(), "Expecting rdf:rest but no triples left");

        Statement stmt = statements.next();

        Value value = stmt.object();

        checkState(stmt.predicate().equals(RDF.REST), "Expecting rdf:rest but got: %s", stmt);
        checkState(stmt.subject().equals(listRes), "Malformed rdf:List: %s != %s", stmt.subject(), listRes);

        Deque<PropertyPath> list = readPathList(statements, value);

        list.addFirst(first);

        return list;
    }

    /**
     * Represents a SHACL {@link PropertyPath}.
     * <p>
     * <blockquote><a href="https://www.w3.org/TR/shacl/#property-paths">https://www.w3.org/TR/shacl/#property-paths</a></blockquote>
     */
    public interface PropertyPath {
        /**
         * Returns a set of known properties that the path could contain. This is
         * not a complete or authoritative set but should contain values that an end-user expects.
         *
         * @return The set of allowed properties.
         */
        Set<IRI> getAllowedProperties();
    }
}
