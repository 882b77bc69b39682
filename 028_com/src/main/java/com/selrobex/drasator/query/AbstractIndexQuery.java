/*
 * Wraps a parsed SPARQL query for index use. The projected variable names are read once, when the
 * object is built. Offset and limit are kept as -1 until set. The dataset and parameter overrides
 * narrow the base builder's return type so that call chains stay typed as IndexQuery. When offset
 * or limit is set, getParsedOperation returns a new parsed query built on a cloned expression tree
 * with them applied; otherwise it returns the stored parse unchanged.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryResult;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.helpers.AbstractQueryModelVisitor;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedOperation;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;

public abstract class AbstractIndexQuery<T extends QueryResult> extends AbstractQuery<T> implements IndexQuery<T> {

	/**
	 * Walks the expression tree and collects each projection element's target name and then its
	 * source name into a linked set, which keeps first-seen order and drops duplicates. For
	 * example, an element renaming x to y adds y then x, while an element keeping z adds z once.
	 */
	public static ImmutableList<String> getProjection(final TupleExpr theExpr) {

		final Set<String> aVars = Sets.newLinkedHashSet();

		try {
			theExpr.visit(new AbstractQueryModelVisitor<Exception>() {
				private boolean mProjectionHandled = false;
				
				@Override
				public void meet(final ProjectionElem theProjectionElem) throws Exception {
					aVars.add(theProjectionElem.getTargetName());
					aVars.add(theProjectionElem.getSourceName());

					super.meet(theProjectionElem);
				}

				@Override
				public void meet(Projection node) throws Exception {
					// only the first projection encountered is collected
					if (! mProjectionHandled) {
						// Later Projection nodes, such as one nested inside the first, are skipped
						// without calling super.meet, so none of their variables are collected.
						mProjectionHandled = true;
						super.meet(node);	
					}
				}
			});
		}
		catch (Exception e) {
			// A failure during the walk is rethrown as an AssertionError, so callers never need to
			// handle a checked exception here.
			throw new AssertionError();
		}

		return ImmutableList.copyOf(aVars);
	}

	private final ImmutableList<String> mProjection;

	/**
	 * A value of -1 means unset, and getQuery returns the stored parse untouched only while both
	 * fields are -1.
	 */
	private long mOffset = -1;
	private long mLimit = -1;

	protected AbstractIndexQuery(String theQueryStr, String theBaseURI, ParsedQuery theQuery) {
		super(theQueryStr, theBaseURI, theQuery);

		// With no parsed query, the projection is an empty list instead of null.
		mProjection = theQuery != null ? getProjection(theQuery.getTupleExpr()) : ImmutableList.<String>of();
	}

	@Override
	public AbstractIndexQuery<T> dataset(final Dataset theDataset) {
		return (AbstractIndexQuery<T>) super.dataset(theDataset);
	}

	@Override
	public IndexQuery<T> limit(final long theLimit) {
		mLimit = theLimit;
		return this;
	}

	@Override
	public IndexQuery<T> offset(final long theOffset) {
		mOffset = theOffset;
		return this;
	}

	@Override
	public String toString() {
		return SPARQLUtil.getString(getQueryString(), mOffset, mLimit, getParameters());
	}

	@Override
	public IndexQuery<T> parameter(String theName, Value theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, Object theObj) {
		return (IndexQuery<T>) super.parameter(theName, theObj);
	}

	@Override
	public IndexQuery<T> parameter(String theName, URI theURI) {
		return (IndexQuery<T>) super.parameter(theName, theURI);
	}

	@Override
	public IndexQuery<T> parameter(String theName, boolean theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, byte theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, Date theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, double theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, float theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, GregorianCalendar theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, int theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, long theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, short theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(String theName, String theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ImmutableList<String> getProjection() {
		return mProjection;
	}

	protected long getOffset() {
		return mOffset;
	}

	protected long getLimit() {
		return mLimit;
	}

	@Override
	public ParsedOperation getParsedOperation() {
		return getQuery();
	}

	private ParsedQuery getQuery() {
		ParsedQuery aParsedOperation = (ParsedQuery) super.getParsedOperation();
		// Fast path when neither offset nor limit has been set, so no copy is made.
		if (mLimit == -1 && mOffset == -1) {
			return aParsedOperation;
		}

		try {
			// The tree is cloned so that applying limit and offset changes the copy and never the
			// stored query, which later calls and getProjection still rely on.
			TupleExpr aExpr = aParsedOperation.getTupleExpr().clone();
			ParsedQuery aNewQuery = null;

			if (aParsedOperation instanceof ParsedBooleanQuery) {
				aNewQuery = new ParsedBooleanQuery(aExpr);
			}
			else if (aParsedOperation instanceof ParsedTupleQuery) {
				aNewQuery = new ParsedTupleQuery(aExpr);
			}
			else {
				// Any operation that is neither boolean nor tuple is rebuilt as a graph query.
				aNewQuery = new ParsedGraphQuery(aExpr);
			}

			if (getLimit() != -1) {
				// saturatedCast clamps values to the int range, so a limit of 5000000000 becomes
				// 2147483647, while a negative value other than -1 passes through unchanged.
				SesameQueryUtils.setLimit(aNewQuery, Ints.saturatedCast(getLimit()));
			}

			if (getOffset() != -1) {
				SesameQueryUtils.setOffset(aNewQuery, Ints.saturatedCast(getOffset()));
			}

			// The rebuilt query starts from the expression alone, so the original dataset must be
			// copied over.
			aNewQuery.setDataset(aParsedOperation.getDataset());

			return aNewQuery;
		}
		catch (Exception e) {
			// If rebuilding fails, the stored query is returned without offset or limit applied.
			return (ParsedQuery) super.getParsedOperation();
		}
	}
}
