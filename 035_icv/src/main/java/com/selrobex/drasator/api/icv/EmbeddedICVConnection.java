/*
 * Exposes integrity-constraint operations on top of a kernel database connection. Constraint
 * edits, listing and clearing open a constraint store for the connection's database name from the
 * injected provider. Validation calls also open a database connection, with reasoning when the
 * connection's options enable it, and hand both to an ICValidatorIndex. Every operation that
 * touches the store runs inside the wrapped connection's run or call, and constraint edits and
 * listing first require write or read permission. The violation iterator is the one result that
 * keeps the store and connection open until the caller closes it; reports and results are copied
 * into memory first.
 */
package com.selrobex.drasator.api.icv;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.AbstractValidationReporter;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.ValidationReporter;
import com.selrobex.drasator.icv.api.AbstractICVConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.query.BindingSet;

public final class EmbeddedICVConnection extends AbstractICVConnection implements ICVConnection {

	/**
	 * Used to open a new constraint store for the database name on each operation; every method
	 * closes what it opens, either with try-with-resources or through the returned iterator's
	 * close.
	 */
	private final ConstraintDbProvider mConstraintDbProvider;

	public EmbeddedICVConnection(KernelDatabaseConnection theConnection, ConstraintDbProvider theConstraintDbProvider) {
		super(theConnection);
		mConstraintDbProvider = theConstraintDbProvider;
	}

	/**
	 * Reads all statements of the source into a graph and parses the constraints from it. The source is always closed.
	 */
	private Collection<Constraint> statementSourceToConstraints(final StatementSource theSource) throws DrasatorException {
		// The whole source is buffered into a list because constraints are parsed from a complete
		// graph, so a large source sits in memory at once.
		List<Statement> aGraph = Lists.newArrayList();
		try (StatementIterator aIter = theSource.statements()) {
			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}
			return ICV.constraintsFromGraph(aGraph);
		}
		catch (Exception e) {
			// A DrasatorException is rethrown as is; anything else is wrapped so callers see only
			// DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// This also runs when statements() itself throws, before any iterator exists to close.
			StatementSources.closeQuietly(theSource);
		}
	}

	@Override
	protected void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
		final String aDb = getConnection().getName();
		
		getConnection().run(() -> {
			// The permission check comes before the store is opened, so a caller without write
			// rights opens nothing.
			ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);
			try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
	   		// Parsing happens inside the store's try block, so a parse failure still closes the
	   		// store. The change type alone chooses the operation: an add change carrying two
	   		// constraints adds both, and any other type removes them.
	   		Collection<Constraint> aConstraints = statementSourceToConstraints(theConstraints.getChange());
	   		if (theConstraints.getChangeType().isAdd()) {
	   			aConstraintDb.addConstraints(aConstraints);
	   		}
	   		else {
	   			aConstraintDb.removeConstraints(aConstraints);
	   		}
			}
		});
	}

	@Override
	public boolean isValid(Collection<IRI> theActiveGraphs, Constraint... theConstraints) throws DrasatorException {
		final String aDb = getConnection().getName();
		return getConnection().call(() -> {
			try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
					DatabaseConnection aConn = getConnection().connection(getConnection().options().is(ConnectionConfiguration.REASONING_ENABLED), true)) {
				// The validator uses the store and connection opened just above, and both close
				// whether isValid returns or throws.
				ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);
				return aValidator.isValid(theActiveGraphs, theConstraints);
			}
		});
	}

	@Override
	public CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(Collection<IRI> theActiveGraphs,
			Constraint... theConstraints)
			throws DrasatorException {
		final String aDb = getConnection().getName();
		return getConnection().call(() -> {
			// The store is opened outside any try, so a failure here leaves nothing to clean up.
			final ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
			final DatabaseConnection aConn;
			try {
				aConn = getConnection().connection(getConnection().options().is(ConnectionConfiguration.REASONING_ENABLED), true);
			} catch (Throwable e) {
				// If the connection cannot be opened, the store is closed and any error from that
				// close is attached as suppressed to the original failure, which is rethrown.
				AutoCloser.closeSuppressedBy(e, aConstraintDb);
				throw e;
			}

			// The store closes first and then the connection, and the finally still closes the
			// connection if closing the store throws.
			final Runnable aCloser = () -> {
				try {
					aConstraintDb.close();
				} finally {
					aConn.close();
				}
			};

			// Only a DrasatorException thrown here releases the resources before returning; on
			// success the iterator takes them over.
			try {
				ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);
				CloseableIterator<ConstraintViolation<BindingSet>> aIter =
						aValidator.getViolationBindings(theActiveGraphs, theConstraints);

				// The returned iterator owns both resources. Its close releases the validator's
				// iterator first and then runs aCloser through the connection's run. hasNext and
				// next also go through the connection's call, as the outer operations do.
				return new CloseableIterator<ConstraintViolation<BindingSet>>() {
					@Override
					public void close() throws RuntimeException {
						try {
							aIter.close();
						} finally {
							getConnection().run(aCloser);
						}
					}

					@Override
					public boolean hasNext() {
						return getConnection().call(aIter::hasNext);
					}

					@Override
					public ConstraintViolation<BindingSet> next() {
						return getConnection().call(aIter::next);
					}

				};
			} catch (DrasatorException e) {
				aCloser.run();
				throw e;
			}
		});
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		final String aDb = getConnection().getName();
		return getConnection().call(() -> {
			// Read permission is checked before the store is opened. The set is copied so it stays
			// usable after the store closes at the end of the try.
			ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);
			try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
				return ImmutableSet.copyOf(aConstraintDb.getConstraints());
			}
		});
	}

	@Override
	public void clearConstraints() throws DrasatorException {
		final String aDb = getConnection().getName();
		getConnection().run(() -> {
			// Clearing needs the same write permission as adding or removing constraints.
			ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);
			try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb)) {
				aConstraintDb.clearConstraints();
			}
		});
	}

	@Override
	public String convertConstraint(Collection<IRI> theActiveGraphs, Constraint theConstraint) throws DrasatorException {
		final String aDb = getConnection().getName();
		return getConnection().call(() -> {
			try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
					DatabaseConnection aConn = getConnection().connection(getConnection().options().is(ConnectionConfiguration.REASONING_ENABLED), true)) {
				ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);
				// This follows the same pattern as isValid: the store and the connection are
				// opened for this call and both are closed before the converted string is
				// returned.
				return aValidator.convertConstraint(theActiveGraphs, theConstraint);
			}
		});
	}

	/**
	 * The report is read while the constraint store and the database connection are open and handed back from memory.
	 */
	@Override
	public StatementIterator getValidationReport(final Collection<IRI> theActiveGraphs, final Options theOptions, final Constraint... theConstraints) throws DrasatorException {
		final String aDb = getConnection().getName();
		return StatementIterators.create(getConnection().call(() -> {
			try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
					DatabaseConnection aConn = getConnection().connection(getConnection().options().is(ConnectionConfiguration.REASONING_ENABLED), true);
					StatementIterator aReport = new ICValidatorIndex(aConstraintDb, aConn).getValidationReport(theActiveGraphs, theOptions, theConstraints)) {
				// The entire report is materialised here, so the store and connection can close
				// before the caller reads a single statement; the cost is holding every report
				// statement in memory.
				return ImmutableList.copyOf(aReport);
			}
		}));
	}

	@Override
	public ValidationReporter reporter() {
		// The reporter routes its work back through this connection: report reuses
		// getValidationReport with the graphs taken from the options, and results builds results
		// the same way.
		return new AbstractValidationReporter() {
			@Override
			protected StatementIterator report(final Options theOptions) {
				// No constraints are passed here, so the varargs array reaching the validator is
				// empty.
				return getValidationReport(theOptions.get(ValidationOptions.GRAPHS), theOptions);
			}

			@Override
			protected CloseableIterator<ValidationResult> results(final Options theOptions) {
				final String aDb = getConnection().getName();
				return CloseableIterator.toCloseable(getConnection().call(() -> {
					try (ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
							DatabaseConnection aConn = getConnection().connection(getConnection().options().is(ConnectionConfiguration.REASONING_ENABLED), true);
							CloseableIterator<ValidationResult> aResults = new ICValidatorIndex(aConstraintDb, aConn).reporter().options(theOptions).results()) {
						// Results are buffered in the same way as the report, so nothing opened in
						// this call outlives it.
						return ImmutableList.copyOf(aResults);
					}
				}).iterator());
			}
		};
	}

	@Override
	protected KernelDatabaseConnection getConnection() {
		// The constructor only accepts a KernelDatabaseConnection, which it hands to the
		// superclass.
		return (KernelDatabaseConnection) super.getConnection();
	}

	/**
	 * Builds an EmbeddedICVConnection that shares the injected provider. canView only accepts
	 * kernel connections, and that check is what the cast in as depends on.
	 */
	public static final class View implements ConnectionView<Connection, ICVConnection> {

		private final ConstraintDbProvider mConstraintDbProvider;

		@Inject
		public View(ConstraintDbProvider theConstraintDbProvider) {
			mConstraintDbProvider = theConstraintDbProvider;
		}

		@Override
		public ICVConnection as(Connection theConnection) throws com.selrobex.common.view.View.ViewException {
			return new EmbeddedICVConnection((KernelDatabaseConnection) theConnection, mConstraintDbProvider);
		}

		@Override
		public boolean canView(Connection theConnection, Class<ICVConnection> theView) {
			// Because isAssignableFrom is applied to the requested view, a request for
			// ICVConnection or any type it extends matches.
			return theConnection instanceof KernelDatabaseConnection && theView.isAssignableFrom(ICVConnection.class);
		}
	}
}
