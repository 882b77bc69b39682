/*
 * Builds and runs SPARQL SELECT queries over the versioning metadata that match commit references,
 * and turns each result row into a typed object through a transformer function. A caller chains
 * parameter, pattern, limit, offset and oldestFirst on one instance, then createQuery joins the
 * base pattern with the added patterns and applies the bindings, limit and offset. execute wraps
 * the tuple result in a lazy iteration, while executeOnlyOne and executeList drain it and close it
 * in a finally block. The two factory methods fix the ?type binding and the matching transformer
 * for versions or tags.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.versioning.Tag;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

import static com.selrobex.drasator.versioning.VersioningVocabulary.INSTANCE;

/**
 * <p>
 * A utility class for constructing and running an arbitrary query over the versioning metadata returning
 * references as the results, using the standard reference query pattern.
 * </p>
 */
class RefQuery<T> {

	/**
	 * Base pattern: each match needs ?ref typed by ?type, a committer whose label fills ?user, and
	 * a commit time in ?date; ?msg is optional so refs with no message still match. Patterns added
	 * later can join on these variable names.
	 */
	static final String QUERY_STR =
		new StringBuilder()
			.append(" ?ref  a ?type ;")
			.append("  <").append(INSTANCE.committer).append(">/<").append(RDFS.LABEL).append("> ?user ;")
			.append("  <").append(INSTANCE.commitTime).append("> ?date .").append(" OPTIONAL { ?ref <").append(INSTANCE.message).append("> ?msg }")
			.toString();

	private final VersioningMetadata mVersioningMetadata;

	/**
	 * Bindings are applied to the prepared query after the text is built; a second call with the
	 * same variable name replaces the earlier value.
	 */
	private Map<String, Value> mParams = Maps.newHashMap();

	/**
	 * Patterns are appended verbatim after QUERY_STR in insertion order, with nothing inserted
	 * between them.
	 */
	private List<String> mPatterns = Lists.newArrayList();

	private Integer mLimit;

	private Integer mOffset;

	/**
	 * Null leaves out ORDER BY entirely; true sorts ascending by ?date, false descending.
	 */
	private Boolean mOldestFirst;

	private final Function<BindingSet, T> mTransformer;

	private RefQuery(VersioningMetadata theVersioningMetadata, Function<BindingSet, T> theTransformer) {
		mVersioningMetadata = theVersioningMetadata;
		mTransformer = theTransformer;
	}

	RefQuery<T> parameter(String theVar, Value theValue) {
		mParams.put(theVar, theValue);

		return this;
	}

	RefQuery<T> pattern(String thePattern) {
		mPatterns.add(thePattern);

		return this;
	}

	RefQuery<T> limit(int theValue) {
		mLimit = theValue;

		return this;
	}

	RefQuery<T> offset(int theValue) {
		mOffset = theValue;

		return this;
	}

	RefQuery<T> oldestFirst(boolean theOldestFirst) {
		mOldestFirst = theOldestFirst;

		return this;
	}

	SelectQuery createQuery() throws DrasatorException {
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT * {");
		sb.append(QUERY_STR);
		for (String aPattern : mPatterns) {
			sb.append(aPattern);
		}
		// The ordering clause has to follow the closing brace of the WHERE block.
		sb.append("} ");

		if (mOldestFirst != null) {
			if (mOldestFirst) {
				sb.append("ORDER BY ?date");
			}
			else {
				sb.append("ORDER BY desc(?date)");
			}
		}

		// Values are bound through the query's parameter mechanism rather than spliced into the
		// query text.
		SelectQuery aQuery = mVersioningMetadata.select(sb.toString());

		for (Map.Entry<String, Value> aParam : mParams.entrySet()) {
			aQuery.parameter(aParam.getKey(), aParam.getValue());
		}

		if (mLimit != null) {
			aQuery.limit(mLimit);
		}

		if (mOffset != null) {
			aQuery.offset(mOffset);
		}

		return aQuery;
	}

	/*
	 * Execute a query expecting only one result
	 */
	T executeOnlyOne() throws DrasatorException {
		// Starts as null so the finally block skips close when execute itself throws.
		Iteration<T, DrasatorException> aResult = null;

		try {
			aResult = execute();

			// Only the first row is used and any further rows are ignored; null when nothing
			// matches.
			return aResult.hasNext() ? aResult.next() : null;
		}
		finally {
			if (aResult != null) {
				aResult.close();
			}
		}
	}

	/**
	 * Execute the query and return an iteration of the transformed result
	 */
	Iteration<T, DrasatorException> execute() throws DrasatorException {
		// The query runs as soon as execute is called, but rows are transformed one at a time as
		// the iteration advances.
		final TupleQueryResult aResults = createQuery().execute();

		return new AbstractIteration<T, DrasatorException>() {
			@Override
			protected T computeNext() throws DrasatorException {
				try {
					if (aResults.hasNext()) {
						return mTransformer.apply(aResults.next());
					}
					else {
						// The result is released as soon as it is exhausted, and close may later
						// close it a second time.
						aResults.close();

						return endOfData();
					}
				} catch (QueryEvaluationException e) {
					// Evaluation failures reach callers as DrasatorException.
					throw new DrasatorException(e);
				}				
			}

			@Override
			public void close() throws DrasatorException {
				// Closes both the iteration and the underlying result, so a caller that stops
				// early still releases the query result.
				super.close();
				try {
					aResults.close();
				} catch (QueryEvaluationException e) {
					throw new DrasatorException(e);
				}
			}
		};
	}

	List<T> executeList() throws DrasatorException {
		Iteration<T, DrasatorException> aResult = null;

		try {
			aResult = execute();
			return Iterations.list(aResult);
		}
		finally {
			if (aResult != null) {
				aResult.close();
			}
		}
	}

	/**
	 * Binding ?type to the Version class restricts matches to version refs.
	 */
	static RefQuery<Version> createVersionQuery(VersioningMetadata theVersioningMetadata) {
		return new RefQuery<Version>(theVersioningMetadata, createVersionTransformer(theVersioningMetadata))
		    .parameter("type", INSTANCE.Version);
	}

	/**
	 * Tags also need an rdfs:label on the ref, bound to ?tagName, which the tag transformer reads.
	 */
	static RefQuery<Tag> createTagQuery(VersioningMetadata theVersioningMetadata) {
		return new RefQuery<Tag>(theVersioningMetadata, createTagTransformer(theVersioningMetadata))
		    .parameter("type", INSTANCE.Tag)
		    .pattern("?ref <" + RDFS.LABEL + "> ?tagName");
	}

	private static Function<BindingSet, Version> createVersionTransformer(final VersioningMetadata theVersioningMetadata) {
		return new Function<BindingSet, Version>() {
			@Override
			public Version apply(BindingSet theBindingSet) {
				// The casts expect ?ref to be a URI and ?date to be a literal with a calendar
				// value; other bindings would throw ClassCastException.
				URI versionURI = (URI) theBindingSet.getValue("ref");
				String creator = theBindingSet.getValue("user").stringValue();
				GregorianCalendar date = ((Literal) theBindingSet.getValue("date")).calendarValue().toGregorianCalendar();
				// ?msg comes from the OPTIONAL block, so it may be unbound and then gives a null
				// message.
				String msg = theBindingSet.hasBinding("msg") ? theBindingSet.getValue("msg").stringValue() : null;

				return new VersionImpl(theVersioningMetadata, versionURI, creator, date, msg);
			}
		};
	}

	private static Function<BindingSet, Tag> createTagTransformer(final VersioningMetadata theVersioningMetadata) {
		return new Function<BindingSet, Tag>() {
			@Override
			public Tag apply(BindingSet theBindingSet) {
				String tagName = theBindingSet.getValue("tagName").stringValue();
				URI versionURI = (URI) theBindingSet.getValue("ref");
				String creator = theBindingSet.getValue("user").stringValue();
				GregorianCalendar date = ((Literal) theBindingSet.getValue("date")).calendarValue().toGregorianCalendar();
				String msg = theBindingSet.hasBinding("msg") ? theBindingSet.getValue("msg").stringValue() : null;

				return new TagImpl(theVersioningMetadata, tagName, versionURI, creator, date, msg);
			}
		};
	}
}
