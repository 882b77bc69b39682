/*
 * Builds the functions that convert between quads of numeric ids and statements through a
 * MappingDictionary. QuadToStatement looks up each of the four ids. StatementToQuad maps each
 * statement part through a ValueToIndex. Its two subclasses differ in whether values are only
 * looked up (getID) or added (add). An optional fixed context works both ways: on decode it fills
 * in quads whose context id is 0 or -1, and on encode it replaces every statement's own context.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.function.Function;

/**
 * Utility class for dealing with {@link Value}/index mappings.
 *
 */
public final class Mappings {

	private Mappings() {
		// Throwing here blocks instantiation even through reflection.
		throw new AssertionError();
	}

	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict) {
		return new QuadToStatement(theDict);
	}

	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict, final Resource theContext, boolean theUseCache) {
		return new QuadToStatement(theDict, theContext, theUseCache);
	}

	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict, boolean theUseCache) {
		return new QuadToStatement(theDict, null, theUseCache);
	}

	/**
	 * Read-only mapping never grows the dictionary; absent values map to whatever getID returns
	 * for them.
	 */
	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict) {
		return toQuadsReadOnly(theDict, null);
	}

	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict, final Resource theContext) {
		return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
	}

	public static Function<Statement, Quad> toQuads(final MappingDictionary theDict) {
		return toQuads(theDict, null);
	}

	public static Function<Statement, Quad> toQuads(final MappingDictionary theDict, final Resource theContext) {
		// Updating mapping adds every unseen subject, predicate, object and context to the
		// dictionary.
		return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));
	}

	private static class QuadToStatement implements Function<Quad, Statement> {

		private final MappingDictionary mMappings;

		private final Resource mContext;

		private final boolean mUseCache;

		public QuadToStatement(final MappingDictionary theMappings) {
			this(theMappings, null, true);
		}

		public QuadToStatement(final MappingDictionary theMappings, final Resource theContext, final boolean theUseCache) {
			mMappings = theMappings;
			mContext = theContext;
			mUseCache = theUseCache;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// The casts assume subject and context ids decode to Resources and the predicate id to
			// an IRI; a mismatch throws ClassCastException. Context ids 0 and -1 both take
			// mContext, which is null when no fixed context was given.
			return Values.statement((Resource)mMappings.getValue(theQuad.getX(), mUseCache),
			                        (IRI)mMappings.getValue(theQuad.getY(), mUseCache),
			                        mMappings.getValue(theQuad.getZ(), mUseCache),
			                        theQuad.getContext() == -1 || theQuad.getContext() == 0 ? mContext : (Resource)mMappings.getValue(theQuad.getContext(), mUseCache));
		}
	}

	public static class StatementToQuad implements Function<Statement, Quad> {

		private final ValueToIndex mValueToIndex;

		public StatementToQuad(final ValueToIndex theValueToIndex) {
			mValueToIndex = theValueToIndex;
		}

		@Override
		public Quad apply(final Statement theStmt) {
			long s = mValueToIndex.mapValue(theStmt.subject());
			long p = mValueToIndex.mapValue(theStmt.predicate());
			long o = mValueToIndex.mapValue(theStmt.object());
			// The context goes through mapContext rather than mapValue, so a fixed context and the
			// default-context rule apply.
			long c = mValueToIndex.mapContext(theStmt.context());

			return Quads.create(s, p, o, c);
		}
	}

	public static abstract class ValueToIndex {

		protected final MappingDictionary mMappings;

		// -3 when no fixed context was given, -1 for the default context
		protected final long mContext;

		public ValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			// mMappings must be set before the next line, because mapValue reads it while the
			// constructor is still running.
			mMappings = theMappings;
			// Resolves the fixed context once: null gives -3, DEFAULT gives -1, and any other
			// resource gives its mapped id. For the updating subclass, this adds that resource to
			// the dictionary.
			mContext = theContext == null ? -3 : theContext.equals(Contexts.DEFAULT) ? -1 : mapValue(theContext);
		}

		public abstract long mapValue(final Value theValue);

		public long mapContext(Value theContext) {
			// Example: with no fixed context (-3), a statement with a null or DEFAULT context
			// gives -1 and a named context gives its mapped id; with a fixed context of id 42,
			// every statement gives 42.
			return mContext != -3 ? mContext : theContext != null && !theContext.equals(Contexts.DEFAULT) ? mapValue(theContext) : -1;
		}
	}

	public static class ReadOnlyValueToIndex extends ValueToIndex {

		public ReadOnlyValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(final Value theValue) {
			// Looks up only, so unknown values are not added.
			return mMappings.getID(theValue);
		}
	}

	public static class UpdatingValueToIndex extends ValueToIndex {

		public UpdatingValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(final Value theValue) {
			// Adds the value if missing; either way its id is returned.
			return mMappings.add(theValue);
		}
	}
}
