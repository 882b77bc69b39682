/*
 * Builds Guava functions that translate between openrdf statements and quads of long IDs.
 * Quad-to-statement resolves each ID through a MappingDictionary. Statement-to-quad runs the
 * subject, predicate, object and context through a ValueToIndex strategy, which either looks IDs
 * up read-only with getID or obtains them with ValueMapper.add. A context given to a factory is
 * mapped once and then stamped on every quad, overriding the statement's own context.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.google.common.base.Function;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * Various mapping utilities.
 *
 */
public class Mappings {

	/**
	 * Throwing here blocks instantiation even through reflection, leaving only the static
	 * factories.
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
	
	/**
	 * The dictionary is only queried, so a value it lacks gets whatever getID returns for it, for
	 * example -3L from EmptyMappingDictionary.
	 */
	public static Function<Statement, Quad> toQuadsReadOnly(MappingDictionary theDict, Resource theContext) {
		return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
	}

	public static Function<Statement, Quad> toQuads(ValueMapper theDict) {
		return toQuads(theDict, null);
	}
	
	/**
	 * Every subject, predicate, object and mapped context goes through ValueMapper.add, so
	 * converting statements can grow the mapper.
	 */
	public static Function<Statement, Quad> toQuads(ValueMapper theDict, Resource theContext) {
		return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));		
	}
	
	private static class QuadToStatement implements Function<Quad, Statement> {

		private final MappingDictionary mMappings;

		public QuadToStatement(MappingDictionary theMappings) {
			mMappings = theMappings;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// The casts expect the subject and context IDs to resolve to Resources and the
			// predicate to an IRI. Context IDs -1 and 0 both give a null context, so a quad (5, 6,
			// 7, -1) comes back with no context.
			return DrasatorValueFactory.instance().createStatement(
				                (Resource) mMappings.getValue(theQuad.getX()),
				                (IRI) mMappings.getValue(theQuad.getY()),
				                mMappings.getValue(theQuad.getZ()),
				                theQuad.getContext() != -1L && theQuad.getContext() != 0L
				                    ? (Resource) mMappings.getValue(theQuad.getContext())
				                    : null);
		}
	}
	
	private static class StatementToQuad implements Function<Statement, Quad> {
	
		private final ValueToIndex mValueToIndex;
		
		public StatementToQuad(ValueToIndex theValueToIndex) {
			mValueToIndex = theValueToIndex;
		}
		@Override
		public Quad apply(final Statement theStmt) {
			long s = mValueToIndex.mapValue(theStmt.getSubject());
			long p = mValueToIndex.mapValue(theStmt.getPredicate());
			long o = mValueToIndex.mapValue(theStmt.getObject());
			long c = mValueToIndex.mapContext(theStmt.getContext());
	
			return Quads.create(s, p, o, c);
		}
	}
	
	private static abstract class ValueToIndex<M extends ValueMapper> {
		
		protected final M mMappings;
		
		protected final long mContext;
		
		public ValueToIndex(M theMappings, Resource theContext) {
			mMappings = theMappings;			
			// mMappings must be set before this line because mapValue dispatches to the subclass,
			// which reads it. -3L marks "no fixed context", and the default context is fixed as
			// -1L.
			mContext = theContext == null ? -3L : (theContext.equals(Contexts.DEFAULT) ? -1L : mapValue(theContext));
		}
		
		public abstract long mapValue(Value theValue);
		
		/**
		 * With no fixed context, a null or default statement context maps to -1L and any other
		 * context is mapped like a value. With a fixed context, the statement's context is
		 * ignored.
		 */
		public long mapContext(Value theContext) {
			return mContext != -3L
				? mContext
				: theContext != null
					? !theContext.equals(Contexts.DEFAULT) ? mapValue(theContext) : -1L
					: -1L;
		}
	}
	
	private static class ReadOnlyValueToIndex extends ValueToIndex<MappingDictionary> {
		public ReadOnlyValueToIndex(MappingDictionary theMappings, Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(Value theValue) {
			return mMappings.getID(theValue);
		}
		
	}

	private static class UpdatingValueToIndex extends ValueToIndex<ValueMapper> {
		public UpdatingValueToIndex(ValueMapper theMappings, Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(Value theValue) {
			return mMappings.add(theValue);
		}
		
	}
}
