package com.drasator.stark;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Functions on statements.
 */
public final class Statements {

    /**
     * The statement moved into the given context (a null context is the default graph). A statement already in that
     * context is returned as is.
     */
    public static final BiFunction<Statement, Resource, Statement> APPLY_CONTEXT = (theStmt, theContext) -> {
        final Resource aContext = theContext == null ? Values.DEFAULT_GRAPH : theContext;
        return aContext.equals(theStmt.context())
               ? theStmt
               : Values.statement(theStmt.subject(), theStmt.predicate(), theStmt.object(), aContext);
    };

    private Statements() {
        throw new AssertionError();
    }

    /**
     * A predicate matching the statements with the given subject, predicate and object (null for any) in any of the
     * given contexts (none given: any context).
     */
    @Nonnull
    public static Predicate<Statement> matches(final Resource theSubject, final IRI thePredicate, final Value theObject,
                                               final Resource... theContexts) {
        return theStmt -> (theSubject == null || theSubject.equals(theStmt.subject()))
                          && (thePredicate == null || thePredicate.equals(theStmt.predicate()))
                          && (theObject == null || theObject.equals(theStmt.object()))
                          && (theContexts == null || theContexts.length == 0 || Arrays.asList(theContexts).contains(theStmt.context()));
    }
}
