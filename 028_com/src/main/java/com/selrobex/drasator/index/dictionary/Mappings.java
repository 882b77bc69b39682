/*
 * Converts between Quads of long IDs and Statements through a MappingDictionary. QuadToStatement
 * resolves the four IDs of a quad back to values. StatementToQuad maps the four positions of a
 * statement to IDs through a ValueToIndex. That strategy either only looks IDs up (read-only) or
 * adds unknown values (updating), and it can hold a fixed context that replaces every statement's
 * own context.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.function.Function;

/**
 * <p>
 * Utilities for mapping between {@link Quad}s and {@link Statement}s using a {@link MappingDictionary}.
 * </p>
 *
 */
public final class Mappings {
    /**
     * Throwing here, not just keeping the constructor private, stops instantiation even through
     * reflection.
     */
    private Mappings() {
        throw new AssertionError();
    }

    /**
     * Function to map quads to statements using mappings
     */
    public static Function<Quad, Statement> toStatements(com.selrobex.drasator.index.dictionary.MappingDictionary theDict) {
        // Uses the dictionary cache and no fixed context, so each quad's own context ID is
        // resolved.
        return new QuadToStatement(theDict);
    }

    public static Function<Quad, Statement> toStatements(final MappingDictionary theDict,
                                                         final Resource theContext,
                                                         final boolean theUseCache) {
        return new QuadToStatement(theDict, theContext, theUseCache);
    }

    /**
     * Function to map quads to statements using mappings
     */
    public static Function<Quad, Statement> toStatements(final MappingDictionary theDict, final boolean theUseCache) {
        return new QuadToStatement(theDict, null, theUseCache);
    }

    /**
     * Function to map statements to quads using the mappings without adding new values.
     */
    public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict) {
        return toQuadsReadOnly(theDict, null);
    }

    /**
     * Function to map statements to quads using the mappings without adding new values.
     */
    public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict, final Resource theContext) {
        // Values missing from the dictionary are not added. They map to whatever ID getID returns
        // for unknown values.
        return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
    }

    public static Function<Statement, Quad> toQuads(final MappingDictionary theDict) {
        return toQuads(theDict, null);
    }

    public static Function<Statement, Quad> toQuads(final MappingDictionary theDict, final Resource theContext) {
        // Unknown values are added through add, so converting statements can grow the dictionary.
        return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));
    }

    private static class QuadToStatement implements Function<Quad, Statement> {
        private final MappingDictionary mMappings;
        private final Resource mContext;
        private final boolean mUseCache;

        public QuadToStatement(final MappingDictionary theMappings) {
            this (theMappings, null, true);
        }

        public QuadToStatement(final MappingDictionary theMappings, final Resource theContext, final boolean theUseCache) {
            mMappings = theMappings;
            mContext = theContext;
            mUseCache = theUseCache;
        }

        @Override
        public Statement apply(final Quad theQuad) {
            // The casts require the subject ID to resolve to a Resource and the predicate ID to an
            // IRI; any other value type throws ClassCastException.
            Resource s = (Resource) mMappings.getValue(theQuad.getX(), mUseCache);
            IRI p = (IRI) mMappings.getValue(theQuad.getY(), mUseCache);
            Value o = mMappings.getValue(theQuad.getZ(), mUseCache);
            // With a fixed context the quad's own context ID is never looked up.
            Resource c = mContext == null ?
                  (Resource) mMappings.getValue(theQuad.getContext(), mUseCache) :
                  mContext;
            // A subject that is itself a Statement is passed with the fixed context through
            // Statements.APPLY_CONTEXT, so the nested statement is rebuilt with that context too.
            if (mContext != null && s instanceof Statement) {
                s = (Resource) Statements.APPLY_CONTEXT.apply((Statement)s, mContext);
            }
            return Values.statement(s, p, o, c);
        }
    }

    public static class StatementToQuad implements Function<Statement, Quad> {
        private final ValueToIndex mValueToIndex;

        public StatementToQuad (final ValueToIndex theValueToIndex) {
            mValueToIndex = theValueToIndex;
        }

        @Override
        public Quad apply(final Statement theStmt) {
            long s = mValueToIndex.mapValue(theStmt.subject());
            long p = mValueToIndex.mapValue(theStmt.predicate());
            long o = mValueToIndex.mapValue(theStmt.object());
            // Only the context goes through mapContext, so the fixed-context and default-context
            // rules apply to it alone.
            long c = mValueToIndex.mapContext(theStmt.context());
            return Quads.create(s, p, o, c);
        }
    }

    /**
     * Holds the policy for turning values into IDs: subclasses choose lookup or insertion in
     * mapValue, and the context is resolved once at construction when fixed.
     */
    public static abstract class ValueToIndex {
        protected final MappingDictionary mMappings;
        protected final long mContext;
        private final boolean mFixedContext;

        public ValueToIndex(final MappingDictionary theMappings,
                            final Resource theContext) {
            // Must be set before the next step, because resolving a fixed context calls the
            // subclass's mapValue, which reads mMappings.
            mMappings = theMappings;
            // -3 marks "no fixed context", -1 the default context
            mContext = theContext == null ? -3L : theContext.equals(Contexts.DEFAULT) ? -1L : mapValue(theContext);
            // Records whether a context was given at all. A null context (stored as -3) must not
            // be confused with a given default context (stored as -1).
            mFixedContext = theContext != null;
        }

        public abstract long mapValue (Value theValue);

        public long mapContext(final Value theContext) {
            // Example: with a fixed context the stored ID is returned for every statement. Without
            // one, a null or Contexts.DEFAULT context gives -1, and any other context is mapped
            // through mapValue.
            return mFixedContext ? mContext : theContext == null || theContext.equals(Contexts.DEFAULT) ? -1L : mapValue(theContext);
        }
    }

    public static class ReadOnlyValueToIndex extends ValueToIndex {

        public ReadOnlyValueToIndex (final MappingDictionary theMappings,
                                     final Resource theContext) {
            super(theMappings, theContext);
        }

        @Override
        public long mapValue(final Value theValue) {
            // Lookup only: the dictionary is never modified.
            return mMappings.getID(theValue);
        }
    }

    public static class UpdatingValueToIndex extends ValueToIndex {

        public UpdatingValueToIndex (final MappingDictionary theMappings,
                                     final Resource theContext) {
            super(theMappings, theContext);
        }

        @Override
        public long mapValue (final Value theValue) {
            // add returns the existing ID for a known value and assigns a new one otherwise.
            return mMappings.add(theValue);
        }
    }
}
