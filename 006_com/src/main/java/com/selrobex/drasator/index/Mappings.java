/*
 * Converts between RDF statements and numeric quads through a MappingDictionary, in both
 * directions. Statements become quads through StatementToQuad, which hands each value to a
 * ValueToIndex strategy: the read-only one only looks up IDs with getID, while the updating one
 * adds values with add. Quads become statements through QuadToStatement, which looks each ID back
 * up and casts it to the position's RDF type. A context given to a factory is mapped once, when
 * the strategy is built, and then replaces every statement's own context.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Function;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class Mappings {

	/**
	 * Throwing here means the class is never instantiated; it only holds the static factory
	 * methods.
	 */
	private Mappings() {
		throw new AssertionError();
	}

	public static Function<Quad, Statement> toStatements(MappingDictionary theDict) {
		return new QuadToStatement(theDict);
	}

	public static Function<Statement, Quad> toQuadsReadOnly(MappingDictionary theDict) {
		return toQuadsReadOnly(theDict, null);
	}

	public static Function<Statement, Quad> toQuadsReadOnly(MappingDictionary theDict, Resource theContext) {
		return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
	}

	public static Function<Statement, Quad> toQuads(MappingDictionary theDict) {
		return toQuads(theDict, null);
	}

	public static Function<Statement, Quad> toQuads(MappingDictionary theDict, Resource theContext) {
		return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));
	}

	private static class QuadToStatement implements Function<Quad, Statement> {
		private final MappingDictionary mMappings;

		public QuadToStatement(MappingDictionary theMappings) {
			mMappings = theMappings;
		}

		@Override
		public Statement apply(Quad theQuad) {
			// Context IDs -1 and 0 both yield a statement with a null context; any other ID is
			// looked up and cast to Resource, in the same way the subject is cast to Resource and
			// the predicate to URI.
			return DrasatorValueFactory.instance().createStatement(
					(Resource) mMappings.getValue(theQuad.getX()),
					(URI) mMappings.getValue(theQuad.getY()),
					mMappings.getValue(theQuad.getZ()),
					theQuad.getContext() != -1L && theQuad.getContext() != 0L ? (Resource) mMappings.getValue(theQuad.getContext()) : null);
		}

	}

	private static class StatementToQuad implements Function<Statement, Quad> {
		private final ValueToIndex mValueToIndex;

		public StatementToQuad(ValueToIndex theValueToIndex) {
			super();
			mValueToIndex = theValueToIndex;
		}

		@Override
		public Quad apply(Statement theStmt) {
			final long s = mValueToIndex.mapValue(theStmt.getSubject());
			final long p = mValueToIndex.mapValue(theStmt.getPredicate());
			final long o = mValueToIndex.mapValue(theStmt.getObject());
			// The context goes through mapContext rather than mapValue, so a fixed context or the
			// default context can stand in for the statement's own.
			final long c = mValueToIndex.mapContext(theStmt.getContext());

			return Quads.create(s, p, o, c);
		}

	}

	private static abstract class ValueToIndex {
		protected final MappingDictionary mMappings;
		protected final long mContext;

		/**
		 * mMappings must be assigned before the context is mapped, because mapValue in both
		 * subclasses reads it while the superclass constructor is still running.
		 */
		public ValueToIndex(MappingDictionary theMappings, Resource theContext) {
			mMappings = theMappings;
			// -3 marks "no fixed context", -1 the default context
			this.mContext = theContext == null ? -3L
					: theContext.equals(Contexts.DEFAULT) ? -1L : mapValue(theContext);
		}

		public abstract long mapValue(Value theValue);

		/**
		 * A fixed context always wins. Otherwise a null or Contexts.DEFAULT context becomes -1 and
		 * any other value is mapped. For example, with no fixed context (-3) and a statement in
		 * Contexts.DEFAULT, the result is -1.
		 */
		public long mapContext(Value theContext) {
			return mContext != -3L
					? mContext
					: theContext != null && !theContext.equals(Contexts.DEFAULT) ? mapValue(theContext) : -1L;
		}
	}

	private static class ReadOnlyValueToIndex extends ValueToIndex {

		public ReadOnlyValueToIndex(MappingDictionary theMappings, Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(Value theValue) {
			// Only reads the dictionary and never registers a value.
			return mMappings.getID(theValue);
		}
	}

	private static class UpdatingValueToIndex extends ValueToIndex {

		public UpdatingValueToIndex(MappingDictionary theMappings,  Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(Value theValue) {
			// Registers the value through add and returns the ID that add gives, so statements can
			// be mapped while new data is being written.
			return mMappings.add(theValue);
		}
	}
}
