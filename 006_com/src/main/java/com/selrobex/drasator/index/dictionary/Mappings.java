package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.google.common.base.Function;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Utilities for moving data to and from numeric representations to {@link Value values}.  For reverse translations, see
 * {@link MappingDictionary#getValue(long)}</p>
 */
public class Mappings {

    /**
     * Mappings is a static-only holder; the constructor throws so that even reflective
     * instantiation fails.
     */
    private Mappings() {
        throw new AssertionError();
    }

	/**
	 * Return a Function which converts a {@link Quad} into the corresponding {@link Statement}, using values from the
	 * provided {@link MappingDictionary} which uses an internal cache
	 * 
	 * @param theDict the dictionary to use for mapping
	 * @return a function converting from a {@link Quad} to a {@link Statement}
	 */
	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict) {
		return new QuadToStatement(theDict);
	}

	/**
	 * Return a Function which converts a {@link Quad} into the corresponding {@link Statement}, using values from the
	 * provided {@link MappingDictionary}
	 * 
	 * @param theDict the dictionary to use for mapping
	 * @param theUseCache whether to do caching or not
	 * @return a function converting from a {@link Quad} to a {@link Statement}
	 */
	public static Function<Quad, Statement> toStatements(MappingDictionary theDict, boolean theUseCache) {
		// With caching on, this delegates to the one-argument overload, so both paths share
		// QuadToStatement.
		return theUseCache ? toStatements(theDict) : new QuadToStatementNoCache(theDict);
	}

	/**
	 * Return a Function that converts a Statement to a Quad using only the IDs already in theDict; nothing is added
	 * to the dictionary.
	 */
	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict) {
		return toQuadsReadOnly(theDict, null);
	}

	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict,
	                                                        final Resource theContext) {
		return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
	}

	/**
	 * Return a Function that converts a Statement. Any value not in the dictionary will be added to the dictionary.
	 */
	public static Function<Statement, Quad> toQuads(final MappingDictionary theDict) {
		return toQuads(theDict, null);
	}

	public static Function<Statement, Quad> toQuads(final MappingDictionary theDict, final Resource theContext) {
		return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));
	}

	private static class QuadToStatement implements Function<Quad, Statement> {

		private final MappingDictionary mMappings;

		public QuadToStatement(final MappingDictionary theMappings) {
			mMappings = theMappings;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// Context IDs -1 and 0 both become a null context, meaning the default graph. Any
			// other ID is looked up and cast to Resource. The subject must map to a Resource and
			// the predicate to a URI, or the casts throw ClassCastException.
			return DrasatorValueFactory.instance().createStatement((Resource) mMappings.getValue(theQuad.getX()),
																  (URI) mMappings.getValue(theQuad.getY()),
																  mMappings.getValue(theQuad.getZ()),
																  theQuad.getContext() != -1L &&
																  theQuad.getContext() != 0
																  ? (Resource) mMappings.getValue(theQuad.getContext())
																  : null);
		}
	}

	private static class QuadToStatementNoCache implements Function<Quad, Statement> {

		private final MappingDictionary mMappings;

		public QuadToStatementNoCache(final MappingDictionary theMappings) {
			mMappings = theMappings;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// Same as QuadToStatement, but passes false to every getValue call so lookups skip the
			// dictionary cache.
			return DrasatorValueFactory.instance().createStatement((Resource) mMappings.getValue(theQuad.getX(), false),
																  (URI) mMappings.getValue(theQuad.getY(), false),
																  mMappings.getValue(theQuad.getZ(), false),
																  theQuad.getContext() != -1L &&
																  theQuad.getContext() != 0
																  ? (Resource) mMappings.getValue(theQuad.getContext(), false)
																  : null);
		}
	}

	public static class StatementToQuad implements Function<Statement, Quad> {

		private final ValueToIndex mValueToIndex;

		public StatementToQuad(final ValueToIndex theValueToIndex) {
			mValueToIndex = theValueToIndex;
		}

		@Override
		public Quad apply(final Statement theStmt) {
			// Subject, predicate and object are mapped before the context. With an updating
			// mapper, values new to the dictionary are added in that order.
			final long s = mValueToIndex.mapValue(theStmt.getSubject());

			final long p = mValueToIndex.mapValue(theStmt.getPredicate());

			final long o = mValueToIndex.mapValue(theStmt.getObject());

			long c = mValueToIndex.mapContext(theStmt.getContext());

			return Quads.create(s, p, o, c);
		}
	}

	public static abstract class ValueToIndex {

		protected final MappingDictionary mMappings;

		protected final long mContext;

		private final boolean mFixedContext;

		public ValueToIndex(final MappingDictionary theMappings, final Resource theContext) {

			mMappings = theMappings;

			// mMappings is assigned first because mapValue runs inside this constructor. That call
			// reaches a subclass override before the subclass constructor finishes, so overrides
			// may use only mMappings. A null context is stored as -3, meaning each statement
			// supplies its own context. Contexts.DEFAULT is stored as -1, and any other context is
			// mapped once here.
			mContext = theContext == null
					   ? -3
					   : theContext.equals(Contexts.DEFAULT) ? -1L : mapValue(theContext);
			mFixedContext = theContext != null;
		}

		public abstract long mapValue(Value theValue);

		public long mapContext(final Value theContext) {

			// A fixed context, if one was given, overrides the statement's own context. Otherwise a
			// null or default context maps to -1.
			return mFixedContext
				   ? mContext
				   : theContext != null && !theContext.equals(Contexts.DEFAULT) ? mapValue(theContext) : -1L;
		}
	}

	public static class ReadOnlyValueToIndex extends ValueToIndex {

		public ReadOnlyValueToIndex(final MappingDictionary theDict, final Resource theContext) {
			super(theDict, theContext);
		}

		@Override
		public long mapValue(final Value theValue) {
			// Returns getID's result unchanged, including for values the dictionary doesn't hold;
			// nothing is added.
			return mMappings.getID(theValue);
		}
	}

	public static class UpdatingValueToIndex extends ValueToIndex {

		public UpdatingValueToIndex(final MappingDictionary theDict, final Resource theContext) {
			super(theDict, theContext);
		}

		@Override
		public long mapValue(final Value theValue) {
			// Values not yet in the dictionary are added, so this mapper can grow the dictionary.
			return mMappings.add(theValue);
		}
	}
}
