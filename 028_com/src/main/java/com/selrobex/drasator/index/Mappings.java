/*
 * Converts between RDF statements and quads of long IDs through a mapping dictionary. Going
 * forward, StatementToQuad maps the subject, predicate and object through a ValueToIndex, which
 * reads IDs with getID or obtains them from add. It maps the context separately, and an optional
 * fixed context replaces every statement's own context. Going back, QuadToStatement looks each ID
 * up again and builds the statement with DrasatorValueFactory.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.google.common.base.Function;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class Mappings {

	/**
	 * Throwing here stops instantiation even through reflection, since the class holds only static
	 * factories.
	 */
	private Mappings() {
		throw new AssertionError();
	}

	public static Function<Quad, Statement> toStatements(final MappingDictionary theDict) {
		return new QuadToStatement(theDict);
	}

	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict) {
		// A null context means each statement keeps its own context.
		return toQuadsReadOnly(theDict, null);
	}

	public static Function<Statement, Quad> toQuadsReadOnly(final MappingDictionary theDict, final Resource theContext) {
		return new StatementToQuad(new ReadOnlyValueToIndex(theDict, theContext));
	}

	public static Function<Statement, Quad> toQuads(final ValueMapper theDict) {
		return toQuads(theDict, null);
	}

	/**
	 * Unlike toQuadsReadOnly, values go through add, so the dictionary may gain entries while
	 * converting.
	 */
	public static Function<Statement, Quad> toQuads(final ValueMapper theDict, final Resource theContext) {
		return new StatementToQuad(new UpdatingValueToIndex(theDict, theContext));
	}

	private static class QuadToStatement implements Function<Quad, Statement> {
		private final MappingDictionary mMappings;

		public QuadToStatement(final MappingDictionary theMappings) {
			mMappings = theMappings;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// Context IDs -1 and 0 both give a null context; any other ID is looked up and cast. A
			// value of the wrong kind for its position throws ClassCastException.
			return DrasatorValueFactory.instance().createStatement((Resource) mMappings.getValue(theQuad.getX()),
			                                                      (URI) mMappings.getValue(theQuad.getY()),
			                                                      mMappings.getValue(theQuad.getZ()),
			                                                      theQuad.getContext() == -1 || theQuad.getContext() == 0 ? null
			                                                                                                             : (Resource) mMappings.getValue(theQuad.getContext())
			);
		}
	}

	private static class StatementToQuad implements Function<Statement, Quad> {
		private final ValueToIndex mValueToIndex;

		public StatementToQuad(final ValueToIndex theValueToIndex) {
			mValueToIndex = theValueToIndex;
		}

		@Override
		public Quad apply(final Statement theStmt) {
			long s = mValueToIndex.mapValue(theStmt.getSubject());
			long p = mValueToIndex.mapValue(theStmt.getPredicate());
			long o = mValueToIndex.mapValue(theStmt.getObject());
			// The context takes its own path so that a fixed context or the default graph can map
			// to -1.
			long c = mValueToIndex.mapContext(theStmt.getContext());

			return Quads.create(s, p, o, c);
		}
	}

	private static abstract class ValueToIndex<M extends ValueMapper> {
		protected final M mMappings;
		protected final long mContext;

		public ValueToIndex(final M theMappings, final Resource theContext) {
			// This must come before the next line, which calls mapValue; with
			// UpdatingValueToIndex, a fixed context is therefore added to the mapper at
			// construction.
			mMappings = theMappings;
			// -3 means no fixed context: each statement's own context is mapped
			mContext = theContext == null ? -3L : theContext.equals(Contexts.DEFAULT) ? -1L : mapValue(theContext);
		}

		public abstract long mapValue(final Value theContext);

		/**
		 * For example, with no fixed context (-3), a null or DEFAULT context gives -1 and any
		 * other is mapped; with DEFAULT fixed, every statement gets -1.
		 */
		public long mapContext(final Value theContext) {
			return mContext != -3L
				   ? mContext
				   : theContext != null && !theContext.equals(Contexts.DEFAULT)
					 ? mapValue(theContext)
					 : -1L;
		}
	}

	private static class ReadOnlyValueToIndex extends ValueToIndex<MappingDictionary> {
		public ReadOnlyValueToIndex(final MappingDictionary theMappings, final Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(final Value theContext) {
			return mMappings.getID(theContext);
		}
	}

	private static class UpdatingValueToIndex extends ValueToIndex<ValueMapper> {
		public UpdatingValueToIndex(final ValueMapper theMappings, final Resource theContext) {
			super(theMappings, theContext);
		}

		@Override
		public long mapValue(final Value theContext) {
			return mMappings.add(theContext);
		}
	}
}
