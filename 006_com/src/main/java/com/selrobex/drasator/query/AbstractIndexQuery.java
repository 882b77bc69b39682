/*
 * Adds shared state for index queries on top of AbstractQuery: the projected variable names, read
 * once from the parsed query at construction, plus an optional limit and offset where -1 means
 * unset. The builder methods store settings and return this for chaining. When the parsed
 * operation is requested, getQuery works on a clone of the stored expression and builds a new
 * parsed query of the same kind with the bindings, limit and offset applied. With nothing set, it
 * returns the stored one. toString renders the query text with the same limit, offset and
 * bindings.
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
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedOperation;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;

/**
 * <p>
 * Base implementation providing base functionality for all IndexQuery implementations.
 * </p>
 *
 */
public abstract class AbstractIndexQuery<T extends QueryResult> extends AbstractQuery<T> implements IndexQuery<T> {

	/**
	 * Ordered, duplicate-free names from getProjection(TupleExpr), fixed at construction so later
	 * bindings do not change it.
	 */
	private final ImmutableList<String> mProjection;

	/**
	 * -1 means no offset; getQuery passes on any other value.
	 */
	private long mOffset = -1;

	/**
	 * -1 means no limit; getQuery passes on any other value.
	 */
	private long mLimit = -1;

	protected AbstractIndexQuery(final String theQueryStr, final String theBaseURI, final ParsedQuery theQuery) {
		super(theQueryStr, theBaseURI, theQuery);

		mProjection = theQuery != null ? getProjection(theQuery.getTupleExpr()) : ImmutableList.<String>of();
	}

	/**
	 * Return the ordered list of variables projected by the operation.
	 *
	 * @param theExpr the operation to process.
	 * @return an ordered list of strings corresponding to the operation's projected variables.
	 */
	public static ImmutableList<String> getProjection(final TupleExpr theExpr) {
		// The linked set keeps first-seen order and drops repeats. For SELECT ?x (?y AS ?z), the
		// elements add x and x, then z and y, which gives [x, z, y].
		final Set<String> aVars = Sets.newLinkedHashSet();

        try {
            theExpr.visit(new QueryModelVisitorBase<Exception>() {
                private boolean mProjectionHandled = false;

                @Override
                public void meet(ProjectionElem theProjectionElem) throws Exception {
                    aVars.add(theProjectionElem.getTargetName());
                    aVars.add(theProjectionElem.getSourceName());
                    super.meet(theProjectionElem);
                }

                @Override
                public void meet(Projection node) throws Exception {
                    // we are only interested in the outer-most Projection
                    if (!mProjectionHandled) {
                        mProjectionHandled = true;
                        super.meet(node);
                    }
                }
            });
        }
        catch (Exception e) {
            // Any exception from the walk is rethrown as an AssertionError.
            throw new AssertionError();
        }

		return ImmutableList.copyOf(aVars);
	}

	@Override
	public AbstractIndexQuery<T> dataset(final Dataset theDataset) {
		// super.dataset returns this, so the cast only narrows the chaining type.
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
		// Unlike the AbstractQuery version, this passes the stored offset and limit as well as the
		// bindings.
		return SPARQLUtil.getString(getQueryString(), mOffset, mLimit, getBindings());
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final Value theValue) {
		// Each parameter overload stores the binding through AbstractQuery, which returns this,
		// and the cast narrows the result for chaining. A null Value or Object removes the
		// binding.
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final Object theObj) {
		return (IndexQuery<T>) super.parameter(theName, theObj);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final URI theURI) {
		return (IndexQuery<T>) super.parameter(theName, theURI);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final boolean theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final byte theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final Date theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final double theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final float theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final GregorianCalendar theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final int theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final long theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final short theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

	@Override
	public IndexQuery<T> parameter(final String theName, final String theValue) {
		return (IndexQuery<T>) super.parameter(theName, theValue);
	}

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
		// The constructor only accepts a ParsedQuery, so this cast holds.
		ParsedQuery aParsedOperation = (ParsedQuery) super.getParsedOperation();

		// With no limit, offset or bindings, the stored instance itself is returned, not a copy.
		if (mLimit == -1 && mOffset == -1 && getBindings().isEmpty()) {
			return aParsedOperation;
		}
        else {
			try {
				// applyBindings sets values on the Vars it visits, so it is given a clone of the
				// stored expression rather than the stored expression.
				TupleExpr aExpr = aParsedOperation.getTupleExpr().clone();

                // The projection is passed so that bound projected variables are added back
                // through an Extension and still appear in results.
                aExpr = applyBindings(aExpr, getProjection(), getBindings());

				ParsedQuery aNewQuery = null;

				// The result keeps the kind of the stored query; anything neither boolean nor
				// tuple becomes a graph query.
				if (aParsedOperation instanceof ParsedBooleanQuery) {
					aNewQuery = new ParsedBooleanQuery(aExpr);
                }
                else if (aParsedOperation instanceof ParsedTupleQuery) {
					aNewQuery = new ParsedTupleQuery(aExpr);
                }
                else {
					aNewQuery = new ParsedGraphQuery(aExpr);
				}

				if (getLimit() != -1) {
					// Values above Integer.MAX_VALUE saturate; for example, a limit of 5000000000
					// becomes 2147483647.
					SesameQueryUtils.setLimit(aNewQuery, Ints.saturatedCast(getLimit()));
				}

				if (getOffset() != -1) {
					SesameQueryUtils.setOffset(aNewQuery, Ints.saturatedCast(getOffset()));				
				}

				// The dataset comes from the stored parsed query, not from the value set through
				// dataset(...).
				aNewQuery.setDataset(aParsedOperation.getDataset());

				return aNewQuery;
			}
            catch (Exception e) {
				// On any failure the stored query is returned as it is, without the bindings,
				// limit or offset.
				return (ParsedQuery) super.getParsedOperation();
			}
		}
	}
}
