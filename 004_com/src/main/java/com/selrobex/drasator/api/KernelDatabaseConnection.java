package com.selrobex.drasator.api;

import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFWriters2;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.Kernels;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.AbstractExporter;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.session.StoppedSessionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * <p>Implementation of the connection object.  Represents everything necessary for interacting between connections
 * and on-disk databases.</p>
 * <p>
 * The connection object itself uses the kernel for creating a new
 * {@link DatabaseConnection} which represents the actual connection.
 * </p>
 */
public final class KernelDatabaseConnection extends AbstractConnection implements Connection {

	/**
	 * The kernel
	 */
	private final Kernel mKernel;

	/**
	 * The subject configured for this session
	 */
	private final Subject mSubject;

	/**
	 * Authentication token used during all requests due to the stateless nature of the connections.
	 */
	private final AuthenticationToken mAuthenticationToken;

	/**
	 * The name of the database
	 */
	private final String mName;

	/**
	 * Whether or not the connection has been configured for strict parsing.
	 */
	private final boolean mStrictParsing;

	/**
	 * The options this connection is currently using
	 */
	private final Options mOptions;

	/**
	 * The reasoning value to use for transactions.
	 */
	private boolean mReasoning;

	/**
	 * The reasoning schema the connection was opened with, null for none
	 */
	private String mSchema;

	/**
	 * If this connection is in a transaction, then the id of the transaction, otherwise <code>null</code> if no open
	 * transaction
	 */
	private UUID mTx;

	/**
	 * The internal admin connection so we can control the database and perform admin ops
	 */
	private AdminConnection mAdminConn;

	/**
	 * Create a new connection
	 *
	 * @param theKernel            the kernel where the database resides
	 * @param theDb                the name of the database
	 * @param theOptions           the options for the connection
	 * @param theSubject           the subject the connection will use for auth requests
	 * @param theToken             the authentication token the connection will use for all requests
	 * @param theConnectionViews   the views for the connection
	 */
	KernelDatabaseConnection(final Kernel theKernel, final String theDb, final Options theOptions,
	                         final Subject theSubject, final AuthenticationToken theToken,
	                         final Views<Connection> theConnectionViews) {
		// The base class gets a statement source creator built from the options given to this
		// connection; statementSourceCreator later prefers the options stored for the database in
		// the kernel.
		super(theDb,
		      theConnectionViews,
		      theOptions,
		      StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theOptions)));

		// Every field but mReasoning, mSchema, mTx and mAdminConn is fixed here, and only mTx and
		// mAdminConn are changed by the code below.
		mKernel = theKernel;
		mSubject = theSubject;
		mAuthenticationToken = theToken;
		mName = theDb;
		mOptions = theOptions;
        // Reasoning, schema and strict parsing are read once from the connection options and are
        // not re-read from the kernel later.
        mReasoning = theOptions.is(ConnectionConfiguration.REASONING_ENABLED);
        mSchema = theOptions.get(ConnectionConfiguration.REASONING_SCHEMA);
        mStrictParsing = theOptions.is(ParserConfigs.STRICT_PARSING);
	}

	/**
	 * Turns database metadata into Options, keying each value by an Option created from the
	 * property's name.
	 */
	private static Options toOptions(final Metadata theMeta) {
		Options aOpts = Options.create();

		// Each property becomes one option entry, so an empty metadata object yields empty
		// options.
		theMeta.forEach(theProp -> aOpts.set(Option.create(theProp.getName()), theMeta.get(theProp)));

		return aOpts;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamStatementSources.StatementSourceCreator statementSourceCreator() {
		// Parser settings come from the database's stored options when the current user may read
		// them.
		try {
			return StreamStatementSources.reusable(RDFFormats.BINARY,
			                                       ParserConfigs.create(toOptions(mKernel.getAllOptions(mName))));
		} catch (final DrasatorAuthenticationException e) {
			// fallthrough
		} catch (final DrasatorAuthorizationException e) {
			// fallthrough
		}

		// If reading the stored options fails on authentication or authorization, the parser falls
		// back to the options this connection was opened with.
		return StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(mOptions));
	}

    /**
     * Return the connection
     *
     * @return  the connection
     */
    private DatabaseConnection connection() {
        // Passes false as the access flag, the value used by operations that may write or take
        // part in the open transaction.
        return connection(mReasoning, false);
    }

    /**
     * Create a connection to execute a read-only operation
     *
     * @return  the connection to use
     */
    private DatabaseConnection read() {
        // Passes true as the access flag and uses the connection's own reasoning setting, as size
        // and export do.
        return connection(mReasoning, true);
    }

    /**
     * Create a connection to execute a read-only operation with the given reasoning value.  Necessary for queries since
     * the reasoning value can be different for each query
     *
     * @param theReasoning  the reasoning value for the query
     * @return              the connection to use in the query
     */
    private DatabaseConnection read(final boolean theReasoning) {
        // Queries pass their own reasoning flag here, so one query can differ from the connection
        // default.
        return connection(theReasoning, true);
    }

    /**
     * Create a connection for the given database
     *
     * @param theReasoning  the reasoning value of the connection
     * @param theRW         the access flag passed to the kernel; read-only operations pass <code>true</code>
     * @return              the connection
     */
    public DatabaseConnection connection(final boolean theReasoning, final boolean theRW) {
        // The subject is logged in again with the stored token on every call, and then bound to
        // the current thread so the kernel sees the user on this thread.
        mSubject.login(mAuthenticationToken);
        ThreadContext.bind(mSubject);
        // mTx is passed along, so while a transaction is open every kernel connection joins it;
        // with mTx null there is no transaction to join.
        return mKernel.getConnection(mName, mTx, theReasoning, theRW);
    }

    public String getName() {
        return mName;
    }

	public Options options() {
		// Callers get an unmodifiable view of the options rather than the field itself.
		return Options.unmodifiable(mOptions);
	}

	/**
	 * Logs in first, then runs the supplier with the subject as the acting user and returns its
	 * value.
	 */
	public <T> T call(Supplier<T> theSupplier) {
		mSubject.login(mAuthenticationToken);
		return ShiroUtils.executeAs(mSubject, theSupplier::get);
	}

	/**
	 * Same as call but for an action with no result.
	 */
	public void run(Runnable theAction) {
		mSubject.login(mAuthenticationToken);
		ShiroUtils.executeAs(mSubject, theAction);
	}

	@Override
	public Map<String, Object> currentStatus() throws DrasatorException {
		// The kernel connection is closed as soon as the status map has been read.
		try(DatabaseConnection aConn = connection()) {
			return aConn.currentStatus();
		}
	}

    @Override
    public boolean isOpen() throws IllegalStateException {
        return super.isOpen();
    }

	@Override
	protected UUID _begin() throws DrasatorException {
		// Beginning twice without a commit or rollback fails here, before any kernel connection is
		// opened.
		assertOpen();
		assertNotInTransaction();

		try(DatabaseConnection aConn = connection()) {
			aConn.begin();
			// Storing the id is what makes later connection() calls join this transaction, until
			// commit, rollback, cleanupTx or close clears it.
			mTx = aConn.getTxId();
			return mTx;
		}
	}

	@Override
	public NamespacesInfo namespaces() throws DrasatorException {
		assertOpen();

		return new DatabaseNamespaces(admin(), mName);
	}

	@Override
	public Collection<TxInfo> transactions() throws DrasatorException {
		// the kernel lists the transactions the authenticated user may see: run as this connection's subject
		return call(() -> mKernel.getTransactions(mName));
	}

	@Override
	public boolean isStrictParsing() {
		return mStrictParsing;
	}

	@Override
	protected CommitResult _commit() throws DrasatorException {
		// Only a connection with an open transaction may commit, since the kernel connection below
		// relies on mTx.
		assertOpen();
		assertInTransaction();

		// The inner try closes the kernel connection before the catch and finally blocks run.
		try {
			try(DatabaseConnection aConn = connection()) {
				return aConn.commit();
			}
		}
		catch (final DrasatorException e) {
			// A failed commit also drops the pending changes before the exception goes on to the
			// caller.
			cleanupPendingChanges(true);
			throw e;
		}
		finally {
			// The id is cleared whether the commit succeeds or fails, so the next begin is allowed
			// either way.
			mTx = null;
		}
	}

    @Override
    public void cleanupTx(boolean theClose) {
        // The base class does the cleanup; the finally makes sure mTx is cleared even if it
        // throws.
        try {
            super.cleanupTx(theClose);
        }
        finally {
            mTx = null;
        }
    }

    @Override
    protected void _rollback() throws DrasatorException {
        assertOpen();
        assertInTransaction();

        // The kernel connection joins the open transaction through mTx, and its rollback ends it.
        try {
            try(DatabaseConnection aConn = connection()) {
                aConn.rollback();
            }
        } finally {
            // Clearing mTx here lets a new transaction begin even when the rollback throws.
            mTx = null;
        }
    }

    @Override
    protected void _close() throws DrasatorException {
        // Clearing mTx before closing the admin connection means a failure there still leaves no
        // transaction id behind.
        try {
            mTx = null;

            if (mAdminConn != null) {
                mAdminConn.close();
            }
        } finally {
            // Logout runs in a finally block so it is attempted even when closing the admin
            // connection fails.
            if (mSubject.isAuthenticated()) {
                try {
                    mSubject.logout();
                } catch (final StoppedSessionException e) {
                    // already logged out or session expired, ignore
                }
            }
        }
    }

	@Override
    protected CommitResult applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges,
                                        final boolean theCommit) throws DrasatorException {

        // One kernel connection carries every change in the list; it is not in try-with-resources,
        // so the finally block below closes it.
        final DatabaseConnection conn = connection();

        try {
            // Changes are applied in list order, so a RemoveAll followed by an Add leaves only the
            // added statements.
            theChanges.forEach(theChange -> {
                switch (theChange.getChangeType()) {
                    case Add:
                        conn.add((StatementSource) theChange.getChange());
                        break;
                    case Remove:
                        conn.remove((StatementSource) theChange.getChange());
                        break;
                    case RemoveAll:
                        conn.clearAll();
                        break;
                    case RemoveContext:
                        conn.clearContext((Resource) theChange.getChange());
                        break;
                    // A pattern removal is turned into a SPARQL update built from the statement
                    // pattern and run at once on the same kernel connection.
                    case RemoveWithPattern: {
                        conn.update(SPARQLUtil.buildRemoveQuery((Statement) theChange.getChange()),
                                     "tag:drasator:api:").execute();
                        break;
                    }
                    // Change types not listed here are skipped without error.
                    default:
                        break;
                }
            });
        } catch (Exception e) {
            try {
                // On any failure the kernel connection is rolled back before the exception goes
                // up.
                conn.rollback();
            } catch (UnknownTransactionException e1) {
            } catch (Exception e2) {
                LOGGER.error("There was an unexpected error while rolling back the connection", e2);
            }

            // The original exception is the one rethrown; an error during rollback is only logged,
            // and an unknown transaction is ignored.
            throw e;
        } finally {
            // The connection is closed whether or not the changes were applied.
            conn.close();
        }

        // With theCommit true, _commit opens a fresh kernel connection that joins the same
        // transaction through mTx; with false the method returns null.
        return theCommit ? _commit() : null;
    }

    @Override
	protected SelectQueryResult _select(final SelectQuery theQuery) {
		try {
			assertOpen();

			// associateWith wraps the callable so the subject is bound to the thread while it
			// runs; call() runs it at once on this thread.
			return mSubject.associateWith((java.util.concurrent.Callable<SelectQueryResult>) () -> {
                // The query's own reasoning flag is used, which select sets from the connection
                // default unless the caller changes it.
                DatabaseConnection aConn = read(theQuery.isReasoningEnabled());
				try {
					final SelectQueryImpl aQuery = (SelectQueryImpl) theQuery;

					// On success the connection is not closed here: it goes to the result wrapper
					// along with the rows.
					return new ConnectionFinishTupleQueryResult(toQuery(aConn::select, aQuery).execute(), aConn);
				}
				catch (Exception ex) {
					// If building or running the query fails, no result holds the connection, so
					// it is closed before rethrowing.
					aConn.close();
					throw ex;
				}
			}).call();
		}
		catch (final Exception e) {
			throw propagate(e);
		}
	}

	@Override
	protected BooleanQueryResult _ask(final BooleanQuery theQuery) {
		try {
			assertOpen();

			// Same pattern as _select, but with the query builder chain written out here instead
			// of using toQuery.
			return mSubject.associateWith((java.util.concurrent.Callable<BooleanQueryResult>) () -> {
                DatabaseConnection aConn = read(theQuery.isReasoningEnabled());
				final BooleanQueryImpl aQuery = (BooleanQueryImpl) theQuery;
				// Unlike toQuery, hints from the query are not applied to boolean queries.
				final IndexQuery<BooleanQueryResult> aIndexQuery =
						aConn.ask(aQuery.queryString(), aQuery.baseURI())
						     .limit(aQuery.limit())
						     .offset(aQuery.offset())
						     .dataset(aQuery.dataset())
						     .timeout(aQuery.timeout());
				// Each bound parameter is copied to the kernel query before it runs.
				aQuery.parameters().forEach(aIndexQuery::parameter);

                try {
                    // The result wrapper takes over the open connection once execute succeeds.
                    final BooleanQueryResult result = aIndexQuery.execute();
                    return new ConnectionFinishBooleanQueryResult(result, aConn);
                }
                catch (Exception t) {
                    t.printStackTrace();
                    aConn.close();
                    throw t;
                }
			}).call();
		}
		catch (final Exception e) {
			throw propagate(e);
		}
	}

	@Override
	protected GraphQueryResult _graph(final GraphQuery theQuery) {
		try {
			assertOpen();

			return mSubject.associateWith((java.util.concurrent.Callable<GraphQueryResult>) () -> {
                // Graph queries also read with the query's own reasoning flag.
                DatabaseConnection aConn = read(theQuery.isReasoningEnabled());
				final GraphQueryImpl aQuery = (GraphQueryImpl) theQuery;

				try {
					// As for select, the connection stays open inside the returned result.
					return new ConnectionFinishGraphQueryResult(toQuery(aConn::graph, aQuery).execute(), aConn);
				}
				catch (Exception ex) {
					aConn.close();
					throw ex;
				}
			}).call();
		}
		catch (final Exception e) {
			throw propagate(e);
		}
	}

	@Override
	protected PathQueryResult _paths(final PathQuery theQuery) {
		try {
			assertOpen();

			// Path queries follow the same flow as graph and select queries.
			return mSubject.associateWith((java.util.concurrent.Callable<PathQueryResult>) () -> {
                DatabaseConnection aConn = read(theQuery.isReasoningEnabled());
                final PathQueryImpl aQuery = (PathQueryImpl) theQuery;

                try {
                    // Failure before the wrapper exists closes the connection in the catch below.
                    return new ConnectionFinishPathQueryResult(toQuery(aConn::paths, aQuery).execute(), aConn);
                }
                catch (Exception ex) {
                    aConn.close();
                    throw ex;
                }
            }).call();
        } catch (final Exception e) {
            throw propagate(e);
        }
    }

    @Override
    protected void _update(final UpdateQuery theQuery) {
        try {
            assertOpen();

            // Updates run as a Runnable, since nothing is returned.
            mSubject.associateWith((Runnable) () -> {
                // Opens a connection with the access flag false so the update joins any open
                // transaction, using the connection's reasoning setting rather than the query's.
                try(DatabaseConnection aConn = connection(isReasoningEnabled(), false)) {
                    // Write permission on this database is checked after the kernel connection
                    // opens but before the update runs.
                    Kernels.assertWritePerms(getName());
                    toUpdateQuery(aConn, (UpdateQueryImpl) theQuery).execute();
                }
            }).run();
        } catch (final Exception e) {
            throw propagate(e);
        }
    }

    /**
     * Copies limit, offset, dataset, timeout, parameters and hints from an API read query onto the
     * kernel query made by the given factory, such as aConn::select.
     */
    private static <T extends QueryResult> IndexQuery<T> toQuery(BiFunction<String, String, IndexQuery<T>> theQueryFactory, ReadQuery<T> aQuery) {
        final IndexQuery<T> aIndexQuery =
                theQueryFactory.apply(aQuery.queryString(), aQuery.baseURI())
                               .limit(aQuery.limit())
                               .offset(aQuery.offset())
                               .dataset(aQuery.dataset())
                               .timeout(aQuery.timeout());
        // Parameters are applied after the builder chain, one per binding in the query's map.
        aQuery.parameters().forEach(aIndexQuery::parameter);
        aQuery.hints().forEach(aIndexQuery::hint);

        return aIndexQuery;
    }

    /**
     * Builds a kernel update from an API update: unlike read queries there is no limit or offset,
     * only dataset, timeout, parameters and hints.
     */
    public static com.selrobex.drasator.query.UpdateQuery toUpdateQuery(final DatabaseConnection theConnection, final UpdateQuery theQuery) {
        final com.selrobex.drasator.query.UpdateQuery aIndexQuery = theConnection.update(theQuery.queryString(), theQuery.baseURI())
                                                      .dataset(theQuery.dataset())
                                                      .timeout(theQuery.timeout());
        theQuery.parameters().forEach(aIndexQuery::parameter);
        theQuery.hints().forEach(aIndexQuery::hint);

        return aIndexQuery;
    }

    @Override
    protected String explain(final Query theQuery) {
        return explain(theQuery, Options.empty());
    }

    /**
     * With {@link ExplainOptions#PROFILE} a read query is run with its operators profiled and its results read,
     * and the profile is rendered instead of the plan.
     */
    protected String explain(final Query theQuery, final Options theOptions) {
        try {
            assertOpen();

            // Explain returns only a string, so the connection can be closed here by
            // try-with-resources.
            return mSubject.associateWith((java.util.concurrent.Callable<String>) () -> {
                // Explain reads with the connection's reasoning setting, not a flag taken from the
                // query.
                try(DatabaseConnection aConn = read(isReasoningEnabled())) {
                    if (theQuery instanceof ReadQuery) {
                        final ReadQuery<?> aQuery = (ReadQuery<?>) theQuery;
                        // createQuery picks the query kind from the text; its result is treated as
                        // an IndexQuery so the same builder settings apply.
                        final IndexQuery<?> aIndexQuery = ((IndexQuery<?>) aConn.createQuery(aQuery.queryString(), aQuery.baseURI()))
                                                             .limit(aQuery.limit())
                                                             .offset(aQuery.offset())
                                                             .dataset(aQuery.dataset())
                                                             .timeout(aQuery.timeout());
                        aQuery.parameters().forEach(aIndexQuery::parameter);
                        aQuery.hints().forEach(aIndexQuery::hint);

                        // PROFILE runs the query, while plain explain only renders the plan.
                        return theOptions.is(ExplainOptions.PROFILE) ? aIndexQuery.profile() : aIndexQuery.explain();
                    }
                    else {
                        // Any query that is not a ReadQuery is treated as an UpdateQueryImpl and
                        // explained without running.
                        return toUpdateQuery(aConn, (UpdateQueryImpl) theQuery).explain();
                    }
                }
            }).call();
        } catch (final Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();

        // Each new query takes the connection's current reasoning setting, which the caller may
        // change on the query before running it.
        return new SelectQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();

        return new GraphQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();

        return new PathQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();

        return new BooleanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();

        return new UpdateQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
	public AdminConnection admin() throws DrasatorException {
		assertOpen();

		// A closed admin connection is replaced, so callers always get an open one while this
		// connection is open.
		if (mAdminConn == null || !mAdminConn.isOpen()) {
			// The admin connection goes to the embedded server, not through mKernel.
			mAdminConn = AdminConnectionConfiguration.toEmbeddedServer().connect();
		}

		return mAdminConn;
	}

    @Override
	public long size() throws DrasatorException {
		assertOpen();

		try(DatabaseConnection aConn = read()) {
			// The EXACT_SIZE option chooses between the kernel's exact count and its ordinary
			// size.
			return mOptions.get(ConnectionConfiguration.EXACT_SIZE) ? aConn.exactSize() : aConn.size();
		}
	}

    @Override
	public Exporter export() throws DrasatorException {
		assertOpen();

		return new AbstractExporter() {
			@Override
			protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat,
			                              final File theObfuscationConfig) {
				// The export directory is resolved against the kernel home using the kernel's
				// configured export directory setting.
				final Path aRoot = DrasatorConfiguration.getDirectory(mKernel.getHome(),
				                                                     mKernel.getConfiguration().get(DrasatorConfiguration.EXPORT_DIR)).toPath();

				// A missing directory is created, including any missing parents.
				if (Files.notExists(aRoot)) {
					try {
						Files.createDirectories(aRoot);
					} catch (final IOException theE) {
						throw new DrasatorException("Export directory " + aRoot + "does not exist and cannot be created", theE);
					}
				}

				// The date goes into the file name, so two exports on the same date need the
				// counter below.
				final String aDate = Dates.date(new Date());
				final FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);
				final String aExtension = theFormat.defaultExtension() + (aCompression == null ? "" : aCompression.extension());
				int aCount = 0;

				// The first candidate is name-date.extension, with any compression extension
				// appended directly to the format's extension.
				Path aExportFile = aRoot.resolve(mName + "-" + aDate + "." + aExtension);

				// pick the first file name that does not exist yet
				while (Files.exists(aExportFile)) {
					// aCount is post-incremented, so the first suffix tried is 0: name-date.0.ext,
					// then name-date.1.ext, until a free name is found.
					aExportFile = aRoot.resolve(mName + "-" + aDate + "." + (aCount++) + "." + aExtension);
				}

				// The file stream is closed by try-with-resources after the statements are
				// written.
				try (OutputStream aOut = Files.newOutputStream(aExportFile)) {
					Stopwatch aStopwatch = Stopwatch.createStarted();

					// The statement count from _export goes into the message, with the stopwatch
					// giving the elapsed time.
					long aSize = _export(theContexts, theFormat, aOut, theObfuscationConfig);

					return String.format("Exported %,d statements from %s to %s in %s", aSize, mName, aExportFile.toAbsolutePath(), aStopwatch);
				}
				catch (final IOException e) {
					throw new DrasatorException(e);
				}
			}

			@Override
			protected void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput,
			                      final File theObfuscationConfig) {
				_export(theContexts, theFormat, theOutput, theObfuscationConfig);
			}

			protected long _export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput,
			                      final File theObfuscationConfig) {
				// The export reads through its own kernel connection opened with the read flag.
				try(DatabaseConnection aConn = read()) {
					// A kernel transaction is begun on that connection so the export and the
					// namespace read run within it.
					aConn.begin();
					try {
						// An empty context set exports only the default context, and an absent
						// source is written as no statements.
						StatementSource aSrc = aConn.export(theContexts.isEmpty() ? ImmutableList.of(Contexts.DEFAULT) : theContexts)
						                            .orElse(StatementSources.empty());

						FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);

						OutputStream aOut = theOutput;

						RDFFormat aFormat = theFormat;

						// For a compressed format the stream is wrapped in the compressor and the
						// writer gets the uncompressed base format.
						if (aCompression != null) {
							aOut = aCompression.compress(aOut);
							aFormat = RDFFormats.baseFormat(theFormat);
						}

						RDFWriter aWriter;

						Namespaces aNamespaces;

						if (theObfuscationConfig != null) {
							try {
								RDFObfuscator aObfuscator = new RDFObfuscator(theObfuscationConfig == Exporter.DEFAULT_OBFUSCATION
								                                              ? null
								                                              : theObfuscationConfig.getAbsolutePath());

								aWriter = RDFWriters2.createObfuscatedWriter(aFormat, aOut, aObfuscator);

								aNamespaces = aObfuscator.namespaces();
							}
							catch (final Exception e1) {
								throw new DrasatorException("There was an error parsing the obfuscation configuration for the export", e1);
							}
						}
						else {
							aWriter = RDFWriters.to(aOut, aFormat).get();

							aNamespaces = aConn.getNamespaces();
						}

						// Returns the number of statements written, which serverExport reports.
						long aWrite = StatementSources.write(aSrc, Optional.of(aNamespaces), aWriter, false);
						// Only the compressor wrapper is closed here, so that it finishes writing;
						// the caller's stream is left to the caller.
						if (aCompression != null) {
							aOut.close();
						}

						// The read transaction is committed after writing; any failure goes to the
						// rollback below.
						aConn.commit();

						return aWrite;
					}
					catch (Throwable t) {
						// Errors from the export, the writer or the commit all roll back the
						// kernel transaction before being rethrown.
						aConn.rollback();
						// DrasatorException is rethrown unchanged, and any other throwable is
						// wrapped in one.
						Throwables.propagateIfPossible(t, DrasatorException.class);
						throw new DrasatorException(t);
					}
				}
			}

			@Override
			protected boolean hasContexts() {
				// True when at least one triple exists in any named graph, tested through this
				// connection's own ask query.
				return KernelDatabaseConnection.this.ask("ask { graph ?g { ?s ?p ?o } }").execute();
			}
		};
	}

	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
        return mReasoning;
	}

	/**
	 * Propagate the exception stack if necessary.
	 *
	 * @param e   the exception to be propagated
	 * @return the exception
	 * @throws RuntimeException the propagated exception
	 */
	private static RuntimeException propagate(Throwable e) throws RuntimeException {
		// DrasatorException, NullPointerException and IllegalStateException pass through unchanged.
		// A QueryExecutionFailure caused by a DrasatorException is unwrapped. Anything else is
		// wrapped. The method always throws; its return type lets callers write "throw
		// propagate(e)".
		Throwables.propagateIfInstanceOf(e, DrasatorException.class);
		Throwables.propagateIfInstanceOf(e, NullPointerException.class);
		Throwables.propagateIfInstanceOf(e, IllegalStateException.class);

		// Reached only for exceptions not passed through above: a failure whose cause is a
		// DrasatorException is rethrown as that cause.
		if (e instanceof QueryExecutionFailure && e.getCause() instanceof DrasatorException) {
			throw (DrasatorException)e.getCause();
		}

		throw new DrasatorException(e);
	}

	/*accessor*/ Kernel getKernel() {
		return mKernel;
	}

    /**
     * This kernel's databases keep no graph aliases: the aliases of a connection are the disabled (empty) ones.
     */
    @Override
    public com.selrobex.drasator.query.GraphAliases graphAliases() {
        return com.selrobex.drasator.db.CopyableGraphAliases.noop();
    }

    /**
     * The schema given when the connection was opened; with none, "default" when reasoning is enabled, else null.
     */
    @Override
    public String getSchema() {
        return mSchema != null ? mSchema : mReasoning ? "default" : null;
    }

    /**
     * The data model the database's components make from the input format.
     */
    @Override
    public com.drasator.model.DataModel generateModel(final com.drasator.model.DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
        try (DatabaseConnection aConn = connection()) {
            // The input format is added under INPUT_FORMAT to the result of theOptions.copy()
            // before the kernel builds the model.
            final Options aInputOptions = theOptions.copy().set(com.drasator.model.DataModelGeneratorOptions.INPUT_FORMAT, theInputFormat);
            // If the kernel makes no model, the IllegalArgumentException is caught below and
            // propagate wraps it in a DrasatorException.
            return aConn.generateDataModel(aInputOptions)
                        .map(com.drasator.model.DataModelBuilder::build)
                        .orElseThrow(() -> new IllegalArgumentException("Cannot generate schema from " + theInputFormat + " input"));
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    /**
     * A query plan given as text (the QUERYPLAN keyword, then the plan as explain renders it): the kernel's query
     * engine reads it and runs it as it stands, without optimizing it.
     */
    @Override
    public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new SelectPlanQueryImpl(this, theQuery, theBase);
    }

    @Override
    protected SelectQueryResult _selectPlan(final SelectPlanQuery theQuery) {
        try {
            assertOpen();
            return mSubject.associateWith((java.util.concurrent.Callable<SelectQueryResult>) () -> {
                // Plan queries always read with reasoning off, whatever the connection's setting.
                DatabaseConnection aConn = read(false);
                try {
                    // as _select: the result owns the connection once it is made
                    return new ConnectionFinishTupleQueryResult(toQuery(aConn::select, theQuery).execute(), aConn);
                }
                catch (Exception ex) {
                    aConn.close();
                    throw ex;
                }
            }).call();
        }
        catch (final Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
        // A plan query with no base URI passes null for the base.
        return selectPlan(theQuery, null);
    }
}
