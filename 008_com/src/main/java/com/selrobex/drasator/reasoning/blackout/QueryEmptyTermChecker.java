package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.google.common.collect.Maps;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Map;

/**
 * Finds the classes and properties of one query empty by looking them up in the index, in the active graphs of the
 * query: a class is empty when no resource has it as a type there, a property when no triple there uses it. The
 * answers are kept for the life of the checker (one query).
 */
final class QueryEmptyTermChecker implements EmptyTermChecker {

	private final IndexReader mReader;

	private final long[] mActiveGraphs;

	private final Map<String, Boolean> mTypes = Maps.newHashMap();

	private final Map<String, Boolean> mProperties = Maps.newHashMap();

	QueryEmptyTermChecker(final IndexReader theReader, final long[] theActiveGraphs) {
		mReader = theReader;
		mActiveGraphs = theActiveGraphs == null || theActiveGraphs.length == 0 ? ID.ALL_GRAPHS : theActiveGraphs;
	}

	@Override
	public boolean isEmptyType(final String theType) {
		return mTypes.computeIfAbsent(theType, aType -> {
			final long aTypeID = mReader.getMappings().getID(Values.iri(aType));
			final long aRdfTypeID = mReader.getMappings().getID(RDF.TYPE);
			// a class or rdf:type the dictionary doesn't know is in no triple
			return aTypeID == ID.UNKNOWN || aRdfTypeID == ID.UNKNOWN
			       || isEmpty(IteratorBuilder.create(mReader, IndexOrder.PO).first(aRdfTypeID).second(aTypeID).contexts(mActiveGraphs).iterator());
		});
	}

	@Override
	public boolean isEmptyProperty(final String theProperty) {
		return mProperties.computeIfAbsent(theProperty, aProperty -> {
			final long aPropertyID = mReader.getMappings().getID(Values.iri(aProperty));
			return aPropertyID == ID.UNKNOWN
			       || isEmpty(IteratorBuilder.create(mReader, IndexOrder.PO).first(aPropertyID).contexts(mActiveGraphs).iterator());
		});
	}

	private static boolean isEmpty(final SkippingIterator<?> theIterator) {
		try (SkippingIterator<?> aIterator = theIterator) {
			return !aIterator.hasNext();
		}
	}

	@Override
	public EmptyTermChecker getView(final long[] theContexts) {
		return new QueryEmptyTermChecker(mReader, theContexts);
	}

	@Override
	public String toString() {
		return "QueryEmptyTermChecker";
	}
}
