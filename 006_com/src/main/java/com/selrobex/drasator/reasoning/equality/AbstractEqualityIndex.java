/*
 * Base for equality indexes that reads the equality reasoning type once from the database metadata
 * and returns it unchanged, orders tuples with the id-only comparator, and offers trace logging of
 * an iterable of tuples. The logging prints at most the first ten tuples, either raw or rendered
 * through a mapping dictionary.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEqualityIndex implements EqualityIndex {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractEqualityIndex.class);
	
	protected final Metadata mDBOptions;
	
	protected final ReasoningType mReasoningType;

	
	AbstractEqualityIndex(Metadata theOptions) {
		mDBOptions = theOptions;
		// Read once at construction, so a later change to the metadata does not reach
		// getReasoningType.
		mReasoningType = mDBOptions.get(ReasoningOptions.EQUALITY_REASONING_TYPE);
	}

	protected void log(String theName, long theSize, final Iterable<EqualityTuple> theIt) {
		if (LOGGER.isTraceEnabled()) {
			// The isTraceEnabled guard avoids building the string; theSize is printed as given, so
			// it can differ from the at most ten tuples shown.
			LOGGER.trace("{} ({}): {}", theName, theSize, Iterators.toString(Iterators.limit(theIt.iterator(), 10)));
		}
	}

	protected void log(String theName, long theSize, final Iterable<EqualityTuple> theIt,
			final MappingDictionary theDict) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("{} ({}): {}",
					theName,
					theSize,
					Iterators.toString(Iterators.transform(Iterators.limit(theIt.iterator(), 10),
							new Function<EqualityTuple, String>() {
								@Override
								public String apply(EqualityTuple input) {
									// Each tuple starts on its own line and is rendered with the
									// dictionary rather than by plain toString.
									return "\n" + input.toString(theDict);
								}							
					})));
		}
	}

	@Override
	public Comparator<EqualityTuple> comparator() {
		return EqualityTupleComparator.ID_ONLY;
	}

	@Override
	public ReasoningType getReasoningType() {
		return mReasoningType;
	}


}
