package com.selrobex.drasator.icv.shacl;

/**
 * A visitor over SHACL property paths.
 */
public interface PropertyPathVisitor {

    /**
     * Visits a predicate path.
     *
     * @param thePath the predicate path
     */
    void visit(final PropertyPaths.PredicatePath thePath);

    /**
     * Visits a path formed by suffixing a path with ?.
     *
     * In SPARQL syntax, this is written {@code path?}.
     *
     * @param thePath a path
     */
    void visit(final PropertyPaths.ZeroOrOnePath thePath);

    /**
     * Visits a path formed by suffixing a path with *.
     *
     * @param thePath a path
     */
    void visit(final PropertyPaths.ZeroOrMorePath thePath);

    /**
     * Visits a path formed by suffixing a path with +.
     *
     * @param thePath a path
     */
    void visit(final PropertyPaths.OneOrMorePath thePath);

    /**
     * Visits a path formed by prefixing a path with ^.
     *
     * @param thePath a path
     */
    void visit(final PropertyPaths.InversePath thePath);

    /**
     * Visits a path comprising a sequence of paths.
     *
     * @param thePath a path
     */
    void visit(final PropertyPaths.SequencePath thePath);

    /**
     * Visits a path comprising an alternative of paths.
     *
     * @param thePath a path
     */
    void visit(final PropertyPaths.AlternativePath thePath);

}
