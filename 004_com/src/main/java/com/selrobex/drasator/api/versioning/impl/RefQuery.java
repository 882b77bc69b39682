/*
 * Builds and runs SPARQL SELECT queries over the versioning metadata that yield versions or tags.
 * A base graph pattern binds each ref's type, committer label, commit time and optional message.
 * Callers chain setters to add variable bindings, extra pattern fragments, limit, offset and date
 * order, then call execute, executeOnlyOne or executeList. createQuery assembles the text and
 * binds the parameters, and a per-type transformer turns each result row into a VersionImpl or
 * TagImpl.
 */
package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.versioning.Tag;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDFS;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * <p>A helper class to simplify creating queries to return tags or versions.</p>
 */
class RefQuery<T> {

    /**
     * ?user comes from the label of the committer node through a property path, so a ref lacking a
     * committer label or a commit time is not matched at all; only the message is optional.
     */
    static final String QUERY_STR = " ?ref "
                                     + " a ?type ; "
                                     + " <" + VersioningVocabulary.committer + ">/<" + RDFS.LABEL + "> ?user ; "
                                     + " <" + VersioningVocabulary.commitTime + "> ?date ."
                                     + " OPTIONAL { ?ref <" + VersioningVocabulary.message + "> ?msg }";

    private final VersioningMetadata mVersioningMetadata;
    /**
     * Keyed by variable name without the question mark. Setting the same name again replaces the
     * earlier value, which is how getHead swaps the "type" binding from Version to HeadVersion.
     */
    private Map<String, Value> mParams = Maps.newHashMap();
    private List<String> mPatterns = Lists.newArrayList();
    private Integer mLimit;
    private Integer mOffset;
    /**
     * Null leaves the results unordered; true orders by ascending commit date and false by
     * descending.
     */
    private Boolean mOldestFirst;
    private final Function<BindingSet, T> mTransformer;

    private RefQuery(final VersioningMetadata theVersioningMetadata, final Function<BindingSet, T> theTransformer) {
        mVersioningMetadata = theVersioningMetadata;
        mTransformer = theTransformer;
    }

    RefQuery<T> parameter(final String theVar, final Value theValue) {
        mParams.put(theVar, theValue);
        return this;
    }

    RefQuery<T> pattern(final String thePattern) {
        mPatterns.add(thePattern);
        return this;
    }

    RefQuery<T> limit(final int theValue) {
        mLimit = theValue;
        return this;
    }

    RefQuery<T> offset(final int theValue) {
        mOffset = theValue;
        return this;
    }

    RefQuery<T> oldestFirst(final boolean theOldestFirst) {
        mOldestFirst = theOldestFirst;
        return this;
    }

    SelectQuery createQuery() throws DrasatorException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * {");
        sb.append(QUERY_STR);

        // Fragments are pasted in as given with nothing added between them, so each must be
        // complete SPARQL on its own, such as a triple pattern or a FILTER.
        for (String aPattern : mPatterns) {
            sb.append(aPattern);
        }
        sb.append("} ");

        if (mOldestFirst != null) {
            if (mOldestFirst) {
                sb.append("ORDER BY ?date");
            }
            else {
                sb.append("ORDER BY desc(?date)");
            }
        }

        // The text holds only variables; the values collected in mParams are bound to them next,
        // and limit and offset apply only when they were set.
        SelectQuery aQuery = mVersioningMetadata.select(sb.toString());

        for (Map.Entry<String,Value> aParam : mParams.entrySet()) {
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

    T executeOnlyOne() throws DrasatorException {
        // Returns null when nothing matches. With several matches the first row wins, and SPARQL
        // leaves that row unspecified unless an order was set.
        return CloseableIterator.first(execute()).orElse(null);
    }

    CloseableIterator<T> execute() throws DrasatorException {
        // The query runs here, before any element is read; the returned iterator only walks the
        // result set.
        final SelectQueryResult aResults = createQuery().execute();

        return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<T>() {

            protected T computeNext() throws DrasatorException {
                try {
                    if (!aResults.hasNext()) {
                        // Closing as soon as the rows run out means a fully read iterator no
                        // longer holds the result set open.
                        aResults.close();
                        return endOfData();
                    }
                    else {
                        return mTransformer.apply(aResults.next());
                    }
                }
                catch (QueryExecutionFailure failure) {
                    // Store query failures surface as DrasatorException, the checked type this API
                    // declares.
                    throw new DrasatorException(failure);
                }
            }

            public void close() throws DrasatorException {
                // Pairs with markCreated above, so the iterator is recorded as released before its
                // results are closed.
                Disposables.markReleased(this);

                try {
                    aResults.close();
                }
                catch (QueryExecutionFailure failure) {
                    throw new DrasatorException(failure);
                }
            }
        });
    }

    List<T> executeList() throws DrasatorException {
        return CloseableIterator.toList(execute());
    }

    /**
     * Binds ?type to the Version class; callers may override that binding.
     */
    static RefQuery<Version> createVersionQuery(final VersioningMetadata theVersioningMetadata) {
        return new RefQuery<>(theVersioningMetadata, createVersionTransformer(theVersioningMetadata))
               .parameter("type", VersioningVocabulary.Version);
    }

    static RefQuery<Tag> createTagQuery(final VersioningMetadata theVersioningMetadata) {
        // The extra pattern binds ?tagName from the ref's label, which the tag transformer reads.
        return new RefQuery<>(theVersioningMetadata, createTagTransformer(theVersioningMetadata))
               .parameter("type", VersioningVocabulary.Tag)
               .pattern("?ref <" + RDFS.LABEL + "> ?tagName");
    }

    private static Function<BindingSet, Version> createVersionTransformer(final VersioningMetadata theVersioningMetadata) {
        return theBindingSet -> {
            // get() fails if a required variable is unbound. The base pattern guarantees ref, user
            // and date, while msg is optional and maps to null.
            IRI versionURI = theBindingSet.iri("ref").get();
            String creator = Value.lex(theBindingSet.value("user").get());
            GregorianCalendar date = Literal.calendarValue(theBindingSet.literal("date").get()).toGregorianCalendar();

            String msg = theBindingSet.value("msg").map(Value::lex).orElse(null);

            return new VersionImpl(theVersioningMetadata, versionURI, creator, date, msg);
        };
    }

    private static Function<BindingSet, Tag> createTagTransformer(final VersioningMetadata theVersioningMetadata) {
        return theBindingSet -> {
            String tagName = Value.lex(theBindingSet.value("tagName").get());
            IRI versionURI = theBindingSet.iri("ref").get();
            String creator = Value.lex(theBindingSet.value("user").get());
            GregorianCalendar date = Literal.calendarValue(theBindingSet.literal("date").get()).toGregorianCalendar();

            String msg = theBindingSet.value("msg").map(Value::lex).orElse(null);

            return new TagImpl(theVersioningMetadata, tagName, versionURI, creator, date, msg);
        };
    }
}
