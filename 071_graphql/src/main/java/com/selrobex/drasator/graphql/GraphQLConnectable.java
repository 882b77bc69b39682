/*
 * Exposes a shared GraphQL schema store to the database as a connectable, one per index, so each
 * index name gets its own handle on that store. The factory builds a GraphQLConnectable from the
 * index name and the injected store, the same way on create and on restore. openConnection returns
 * a connection whose only real job is to hand out the store through as(). drop() removes the
 * store's schema manager for that name, and the other lifecycle, optimizer, transaction and
 * property calls do nothing.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Droppable;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.Transaction;
import com.google.inject.Inject;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * Non-functional {@link Connectable} in the database implementation to allow GraphQL services to exist with state in a database.
 */
public final class GraphQLConnectable implements Connectable, Droppable {

	private final String mName;

	private final GraphQLSchemaStore mSchemaStore;

	public GraphQLConnectable(final String theName, final GraphQLSchemaStore theSchemaStore) {
		mName = theName;
		mSchemaStore = theSchemaStore;
	}

	@Override
	public void initialize() throws Exception {
		// no-op
	}

	@Override
	public void close() throws Exception {
		// no-op
	}

	@Override
	public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
		// Each call makes a new connection object around the same store, so the open flag belongs
		// to that connection alone.
		return new GraphQLConnectableConnection(mSchemaStore);
	}

	@Override
	public void drop() throws Exception {
		// The name given at construction is the key for the store's schema manager, so dropping
		// this connectable clears the schemas kept under that name.
		mSchemaStore.dropSchemaManager(mName);
	}

	/**
	 * A non-functional connection to interact with the {@link GraphQLSchemaStore}
	 */
	private static final class GraphQLConnectableConnection implements ConnectableConnection {

		private boolean mIsOpen = true;

		private final GraphQLSchemaStore mStore;

		public GraphQLConnectableConnection(final GraphQLSchemaStore theStore) {
			mStore = theStore;
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType) {
			// Only exact class matches are recognized, so asking for any other type, even an
			// interface this connection implements, returns empty.
			if (theType.equals(GraphQLConnectableConnection.class)) {
				return Optional.of(theType.cast(this));
			}
			if (theType.equals(GraphQLSchemaStore.class)) {
				return Optional.of(theType.cast(mStore));
			}
			return Optional.empty();
		}

		@Override
		public boolean isOpen() {
			return mIsOpen;
		}

		@Override
		public void close() {
			// Closing only flips this connection's flag and leaves the shared store usable.
			mIsOpen = false;
		}

		@Override
		public Set<String> getQueryRewritings() {
			return Collections.emptySet();
		}

		@Override
		public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
			// no-op
		}

		@Override
		public Options getConnectionProperties() {
			return Options.empty();
		}

		@Override
		public void join(final Transaction theTransaction) {
			// no-op
		}
	}

	@SuppressWarnings("PublicConstructor")
	public static final class GraphQLConnectableFactory implements ConnectableFactory<GraphQLConnectable> {

		private final GraphQLSchemaStore mStore;

		@Inject
		public GraphQLConnectableFactory(final GraphQLSchemaStore theStore) {
			mStore = theStore;
		}

		@Override
		public Optional<GraphQLConnectable> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
			return Optional.of(new GraphQLConnectable(theIndex.getName(), mStore));
		}

		@Override
		public Optional<GraphQLConnectable> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
			// The connectable holds nothing beyond the name and the store, so restoring ignores
			// the backup and the stream and rebuilds it just as create does.
			return Optional.of(new GraphQLConnectable(theIndex.getName(), mStore));
		}
	}
}
