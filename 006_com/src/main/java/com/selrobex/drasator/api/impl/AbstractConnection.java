package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StreamStatementSources.StatementSourceCreator;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Query;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openrdf.query.QueryResult;
import org.openrdf.rio.ParserConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base connection lifecycle. It tracks an open flag and a transaction flag, and buffers changes
 * that are applied only when the transaction commits.
 */
public abstract class AbstractConnection implements Connection {

	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * This is a set, so tracking the same result twice keeps one entry. Each add or remove call is
	 * synchronized.
	 */
	private final Collection<QueryResult<?>> mOpenQueryResults = Collections.synchronizedSet(Sets.<QueryResult<?>> newHashSet());

	private final StatementSourceCreator mStreamSourceCreator;

	private boolean mOpen = true;
	private boolean mInTx = false;


	/**
	 * Changes are appended by apply() during a transaction. pushOutstanding() replaces this list
	 * with its coalesced form.
	 */
	protected ChangeList<ConnectionChangeType, Object> mPendingChanges = ChangeList.create();

	protected final Views<Connection> mConnectionViews;

	protected AbstractConnection(final Views<Connection> theViews, StatementSourceCreator theStreamSourceCreatorSupplier) {
		mConnectionViews = theViews;
		mStreamSourceCreator = theStreamSourceCreatorSupplier;
	}

	public final StatementSourceCreator statementSourceCreator() {
		return mStreamSourceCreator;
	}

	/**
	 * Return a new parser configuration based on the options that have been set on the
	 * connection.
	 *
	 * @param theOptions the options that have been set
	 * @return {@link ParserConfig} constructed based on the given options.
	 */
	protected static ParserConfig getDefaultParserConfig(Options theOptions) {
		return ParserConfigs.getDefaultParserConfig("tag:drasator:api:", theOptions.is(ParserConfigs.STRICT_PARSING),
		                                                                theOptions.is(ParserConfigs.PRESERVE_BNODE_IDS));
	}

	public abstract boolean isStrictParsing();

	protected final void assertOpen() {
		if (!mOpen) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <T extends Connection> T as(Class<T> theView) throws DrasatorException {
		assertOpen();

		// A connection that already implements the requested type is returned as is, without a
		// view lookup.
		if (theView.isInstance(this)) {
			return (T) this;
		}
		else {
			try {
				return mConnectionViews.as(this, theView);
			}
			catch (View.ViewException e) {
				// check if this connection could be backed by a server with the search indexes disabled
				if (theView.getSimpleName().equals("SearchConnection")) {
					throw new DrasatorException("The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");
				}
				throw new DrasatorException(String.format("Could not find an appropriate view implementation of this connection for '%s'.", theView.getName()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void close() throws DrasatorException {
		// rollback() asserts that the connection is open, so it has to run before mOpen is
		// cleared.
		if (mInTx) {
			rollback();
		}

		try {
			_close();
		}
		finally {
			// The connection is marked closed, and every tracked result is closed, even if
			// _close() throws.
			mOpen = false;

			for (QueryResult<?> aQueryResult : mOpenQueryResults) {
				AdunaIterations.closeQuietly(aQueryResult);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void begin() throws DrasatorException {
		LOGGER.debug("Begin transaction");

		assertOpen();
		assertNotInTransaction();

		_begin();

		// The flag is set only after _begin() succeeds, so a failed begin leaves no transaction
		// open.
		mInTx = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void rollback() throws DrasatorException {
		// No transaction check here: rollback on an open connection always calls _rollback().
		assertOpen();

		try {
			_rollback();
		}
		finally {
			// The transaction flag and buffered changes are cleared even when _rollback() throws.
			mInTx = false;
			cleanupPendingChanges();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void commit() throws DrasatorException {
		assertOpen();
		assertInTransaction();

		try {
			// Buffered changes go down before the commit. If pushing fails, _commit() is skipped
			// but the transaction still ends.
			pushOutstanding();

			_commit();

		}
		finally {
			mInTx = false;
		}
	}

	protected abstract void _begin() throws DrasatorException;

	protected abstract void _commit() throws DrasatorException;

	protected abstract void _rollback() throws DrasatorException;

	protected abstract void _close() throws DrasatorException;


	@Override
	public Namespaces namespaces() throws DrasatorException {
		return Namespaces.DEFAULT;
	}

	@Override
	public boolean isOpen() throws IllegalStateException {
		return mOpen;
	}

	protected final boolean isInTransaction() {
		return mInTx;
	}

	protected final void assertInTransaction() throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}
	}

	protected final void assertNotInTransaction() throws DrasatorException {
		if (isInTransaction()) {
			throw new DrasatorException("A transaction is already open");
		}
	}

	protected final void pushOutstanding() throws DrasatorException {
		LOGGER.debug("Pushing outstanding changes to index");

		// This is a no-op outside a transaction or with nothing buffered.
		if (mInTx && !mPendingChanges.isEmpty()) {
			coalesceChanges();

			try {
				applyChanges(mPendingChanges);
			}
			finally {
				// The buffer is emptied even if applying fails, so those changes are not retried.
				cleanupPendingChanges();
			}
		}

		LOGGER.debug("Index synch complete");
	}

	protected void cleanupPendingChanges() {
		mPendingChanges.clear();
	}

	/**
	 * Merges runs of adjacent, mergeable changes into one Add or Remove over a concatenated
	 * StatementSource. If three Adds of statement sources all merge, merged = 2 and the output
	 * holds 1 change, and 2 + 1 matches the 3 inputs.
	 */
	private void coalesceChanges() throws DrasatorException {

		ChangeList<ConnectionChangeType, Object> aNewChanges = ChangeList.create();
		Change<ConnectionChangeType, Object> aLastChange = null;

		ChangeList<ConnectionChangeType, Object> aSameTypeChanges = ChangeList.create();

		int merged = 0;

		for (Change<ConnectionChangeType, Object> aChange : mPendingChanges) {
			if (aLastChange == null) {
				switch (aChange.getChangeType()) {
					// These two types bypass batching only while no batch has started. After that
					// they go through the merge test like any other change.
					case RemoveAll:
					case RemoveContext:
						// cannot be merged, add it right away
						aNewChanges.append(aChange);
						break;
					default:
						aLastChange = aChange;
						aSameTypeChanges.append(aLastChange);
				}
			}
			else {
				// A change merges only if its type can merge with the previous one, both payloads
				// are StatementSources, and neither payload is an RDFFileReference.
				if (ConnectionChangeType.canMerge(aChange.getChangeType(), aLastChange.getChangeType())
						&& (aChange.getChange() instanceof StatementSource && aLastChange.getChange() instanceof StatementSource)
						&& !(aChange.getChange() instanceof RDFFileReference || aLastChange.getChange() instanceof RDFFileReference)) {
					// merge the changes
					merged++;
					aSameTypeChanges.append(aChange);
					aLastChange = aChange;
				}
				else {
					// time to close the batch up and start a new one
					// batch size of 1, forward on the original change
					if (aSameTypeChanges.size() == 1) {
						aNewChanges.appendAll(aSameTypeChanges);
					}
					else {
						// convert the batched changes into a form we can easily consume from
						StatementSource aChangeSrc = changesToStmtSource(aSameTypeChanges);
						// The batch type comes from its last change: Add stays Add, and any other
						// type becomes Remove.
						aNewChanges.append(aLastChange.getChangeType() == ConnectionChangeType.Add
						                     ? Change.<ConnectionChangeType, Object>of(ConnectionChangeType.Add, aChangeSrc)
						                     : Change.<ConnectionChangeType, Object>of(ConnectionChangeType.Remove, aChangeSrc));
					}

					// The change that broke the run starts the next batch.
					aSameTypeChanges.clear();
					aSameTypeChanges.append(aChange);
					aLastChange = aChange;
				}
			}
		}

		// now close it up
		if (!aSameTypeChanges.isEmpty()) {
			if (aSameTypeChanges.size() == 1) {
				aNewChanges.appendAll(aSameTypeChanges);
			}
			else {
				StatementSource aChangeSrc = changesToStmtSource(aSameTypeChanges);
				aNewChanges.append(aLastChange.getChangeType() == ConnectionChangeType.Add
				        ? Change.<ConnectionChangeType, Object>of(ConnectionChangeType.Add, aChangeSrc)
				        : Change.<ConnectionChangeType, Object>of(ConnectionChangeType.Remove, aChangeSrc));
			}
		}
		else if (aLastChange != null) {
			// here to be safe; shouldn't really happen
			aNewChanges.append(aLastChange);
		}

		// Every input change must be either in the output or counted as merged, otherwise nothing
		// is applied.
		if ((merged + aNewChanges.size()) != mPendingChanges.size()) {
			throw new DrasatorException("Error coalescing changes prior to applying them to the index");
		}

		mPendingChanges = aNewChanges;
	}

	/**
	 * Every change in a batch must carry a StatementSource payload. Any other payload aborts with
	 * an exception.
	 */
	private StatementSource changesToStmtSource(ChangeList<ConnectionChangeType, Object> theNewChanges) throws DrasatorException {
		List<StatementSource> aChangePayloads = Lists.newArrayList();

		for (Change<ConnectionChangeType, Object> ch : theNewChanges) {
			if (ch.getChange() instanceof StatementSource) {
				aChangePayloads.add((StatementSource) ch.getChange());
			}
			else {
				throw new DrasatorException("Unsupported change type");
			}
		}

		return StatementSources.concat(aChangePayloads);
	}

	final void apply(Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		// Changes are only buffered here and reach the index at commit.
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}

		mPendingChanges.append(theChange);
	}

	/**
	 * Push change entries down to the index
	 *
	 * @param theChanges the entries to process.
	 */
	protected abstract void applyChanges(ChangeList<ConnectionChangeType, Object> theChanges) throws DrasatorException;

	/**
	 * Register the result of a query.
	 *
	 * Implementations should call this method so that the results can be tracked and automatically
	 * closed when the connection closes in case the query result has been abandoned.
	 *
	 * @param result The result of a query to track
	 */
	public final void trackQueryResult(QueryResult<?> result) {
		// Tracked results are closed automatically by close() if they are still registered then.
		mOpenQueryResults.add(result);
	}

	/**
	 * Stop tracking the result of a query.
	 *
	 * Implementations should call this method to untrack a query result when its no longer needed.
	 *
	 * @param result The result of a query to stop tracking
	 */
	public final void untrackQueryResult(QueryResult<?> result) {
		mOpenQueryResults.remove(result);
	}
}
