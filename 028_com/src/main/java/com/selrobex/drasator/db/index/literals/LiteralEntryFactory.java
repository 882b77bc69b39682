package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A builder for literal entries which looks up the value for the given literal in the mappings.
 */
interface LiteralEntryFactory {

	/**
	 * Create a new entry with a literal ID looked up from the mappings.
	 *
	 * @param theLiteral a literal to index
	 * @return a new literal entry or null if the literal is filtered
	 */
	LiteralEntry create(Literal theLiteral);

	/**
	 * Create a new entry with a provided id for the literal.
	 *
	 * @param theLiteral a literal
	 * @param theLiteralId the id of the literal
	 * @return a new entry for the given literal id, or null if the literal is filtered.
	 */
	LiteralEntry create(Literal theLiteral, long theLiteralId);

	/**
	 * Shared configuration only. Each subclass decides how the filter and the property settings
	 * are applied in create.
	 */
	abstract class Base implements LiteralEntryFactory {

		/**
		 * A dictionary of literals-IDs.
		 */
		final MappingDictionary mMappings;

		/**
		 * A set of property URIs that are indexable by this factory.
		 * Only applicable if the {@link #mAllProperties} is false.
		 */
		final Set<IRI> mIndexable;

		/**
		 * Flag indicating if all properties are indexed by this factory.
		 */
		final boolean mAllProperties;

		/**
		 * A filter used to ignore literals.
		 */
		final Predicate<Literal> mFilter;

		/**
		 * All-properties mode, with an empty indexable set that is never consulted.
		 */
		private Base(final MappingDictionary theMappings, final Predicate<Literal> theFilter) {
			this(theMappings, Collections.emptySet(), true, theFilter);
		}

		/**
		 * Only the listed properties are indexable. The all-properties flag is false.
		 */
		Base(final MappingDictionary theMappings, final Set<IRI> theIndexable, final Predicate<Literal> theFilter) {
			this(theMappings, theIndexable, false, theFilter);
		}

		Base(final MappingDictionary theMappings, final Set<IRI> theIndexable, final boolean theAllProperties, final Predicate<Literal> theFilter) {
			mMappings = theMappings;
			mIndexable = theIndexable;
			mAllProperties = theAllProperties;
			mFilter = theFilter;
		}
	}

	class Simple extends Base {

		Simple(final MappingDictionary theMappings, final Predicate<Literal> theFilter) {
			super(theMappings, theFilter);
		}

		Simple(final MappingDictionary theMappings, final Set<IRI> theIndexable, final Predicate<Literal> theFilter) {
			super(theMappings, theIndexable, theFilter);
		}

		@Override
		public LiteralEntry create(final Literal theLiteral) {
			// The filter selects literals to keep. A rejected literal yields null, not an
			// exception.
			if (mFilter.test(theLiteral)) {
				// Looks up the ID in the dictionary on every call.
				return new LiteralEntryImpl(theLiteral, mMappings.getID(theLiteral));
			}
			else {
				return null;
			}
		}

		@Override
		public LiteralEntry create(final Literal literal, final long id) {
			// The supplied ID is used as given and is not checked against the dictionary.
			if (mFilter.test(literal)) {
				return new LiteralEntryImpl(literal, id);
			}
			else {
				return null;
			}
		}
	}
}
