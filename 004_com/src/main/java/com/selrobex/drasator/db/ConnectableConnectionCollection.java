/*
 * Presents several connections as one. join, apply, optimize and close go to every member in
 * iteration order, and as returns the first member that can supply the type. Rewritings,
 * properties, exports, tracked index changes and data models are merged across members. The member
 * collection is kept as passed in, so its order decides which member wins in as. Apart from close,
 * a member's exception stops the loop and leaves later members untouched.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.collect.ObjectArrays;
import com.drasator.stark.Resource;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A collection of {@link ConnectableConnection}(s), grouped so they can be used as a single connection.
 * Note, this delegates to the first matching connectable connection for things that need to retrieve one connection.  This allows the usage
 * of this to flow back into downstream callers intended to be used with a single connectable connection.</p>
 */
public final class ConnectableConnectionCollection implements ConnectableConnection, Iterable<ConnectableConnection> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableConnectionCollection.class);

	private final Collection<ConnectableConnection> mConnections;

	/**
	 * The first connection comes first in the list, then the others in argument order;
	 * Arrays.asList yields a fixed-size list.
	 */
	public ConnectableConnectionCollection(final ConnectableConnection theConn, final ConnectableConnection... theOther) {
		this(Arrays.asList(ObjectArrays.concat(theConn, theOther)));
	}

	public ConnectableConnectionCollection(final Collection<ConnectableConnection> theConnections) {
		mConnections = theConnections;
	}

	/**
	 * Members are joined in order; if one throws, those before it have already joined.
	 */
	public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		for(ConnectableConnection aConn : mConnections) {
			aConn.join(theTransaction);
		}
	}

	@Override
	public Iterator<ConnectableConnection> iterator() {
		return mConnections.iterator();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		// A member matches if it is the type itself or its own as can supply it; the member's as
		// result is preferred, with a plain cast of the member as fallback.
		final Optional<ConnectableConnection> aConn = mConnections.stream()
			.filter(theConn -> (theType.isInstance(theConn) || theConn.as(theType).isPresent()))
			.findFirst();

		//and now obtain the type
		return aConn.map(theConn -> theConn.as(theType).orElseGet(() -> theType.cast(theConn)));
	}

	@Override
	public boolean isOpen() {
		// allMatch on no members is true, so an empty collection reports open.
		return mConnections.stream().allMatch(ConnectableConnection::isOpen);
	}

	@Override
	public void close() throws Exception {
		// Every member is closed even after a failure; the first exception is thrown at the end
		// with later ones added as suppressed.
		Exception aError = null;
		for(ConnectableConnection aConn : mConnections) {
			try {
				aConn.close();
			}
			catch (Exception e) {
				if (aError == null) {
					aError = e;
				}
				else {
					aError.addSuppressed(e);
				}
			}
		}

		if (aError != null) {
			throw aError;
		}
	}

	@Override
	public Set<String> getQueryRewritings() {
		// A MutableInt is used because a lambda cannot change a local int. Example: members naming
		// {a, b} and {b} count 3 names but the set holds 2, so this throws.
		final MutableInt aCount = new MutableInt(0);

		//counting every name lets duplicates be detected by comparing against the set size
		final Set<String> aRewritings = mConnections.stream()
			.flatMap(c -> c.getQueryRewritings().stream())
			.peek(s -> aCount.increment())
			.collect(ImmutableCollectors.toSet());

		if (aRewritings.size() != aCount.intValue()) {
			final String aMsg = "Duplicate name encountered: " + mConnections.stream()
				.map(c -> c + " -> " + c.getQueryRewritings())
				.collect(Collectors.joining("\n"));

			LOGGER.error(aMsg);

			//avoid those undetectable bugs
			throw new IllegalStateException(aMsg);
		}

		return aRewritings;
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		mConnections.forEach(theConn -> theConn.optimize(theOptimizationPipeline));
	}

	@Override
	public Options getConnectionProperties() {
		// Properties of every member are copied into one fresh Options, in iteration order.
		final Options aMeta = Options.create();
		mConnections.forEach(theConn -> aMeta.setAll(theConn.getConnectionProperties()));
		return aMeta;
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
		// Members with nothing to export are dropped: none yields empty, one is returned as is,
		// several are concatenated into one source.
		final List<StatementSource> aSources = mConnections.stream()
			.map(c -> c.export(theNamedGraphs).orElse(null))
			.filter(Objects::nonNull)
			.collect(Collectors.toList());

		switch (aSources.size()) {
			case 0:
				return Optional.empty();
			case 1:
				return Optional.of(aSources.get(0));
			default:
				return Optional.of(StatementSources.concat(aSources));
		}
	}

	@Override
	public boolean canExport(final Resource theNamedGraph) throws DrasatorException {
		// anyMatch stops asking members at the first that can export the graph.
		return mConnections.stream().anyMatch(c -> c.canExport(theNamedGraph));
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final Sink theSink, final CancelCheck theCancelCheck) throws DrasatorException {
		final List<StatementSource> aSources = mConnections.stream()
			.map(c -> c.export(theNamedGraphs, theSink, theCancelCheck).orElse(null))
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
		// Same merge as the two-argument export, written as a ternary; every member gets the same
		// sink and cancel check.
		return aSources.size() > 1 ? Optional.of(StatementSources.concat(aSources)) : aSources.stream().findFirst();
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange ) throws DrasatorException {
		for(ConnectableConnection aConn : mConnections) {
			aConn.apply(theChange);
		}
	}

	@Override
	public Set<IndexChange> getTrackedIndexChanges() {
		// Unions every member's set into an EnumSet; no members give an empty set.
		return mConnections.stream().map(ConnectableConnection::getTrackedIndexChanges).collect(
			() -> EnumSet.noneOf(IndexChange.class),
			(l, r) -> l.addAll(r),
			(l, r) -> l.addAll(r));
	}

	@Override
	public Optional<com.drasator.model.DataModelBuilder> generateDataModel(final com.drasator.model.DataModelBuilder theBuilder, final Options theOpts) {
		// count makes every member write into the same builder; the builder is returned if at
		// least one member reported presence, and empty if none did or there are no members.
		return mConnections.stream().map(c -> c.generateDataModel(theBuilder, theOpts))
		                   .filter(Optional::isPresent).count() == 0L ? Optional.empty() : Optional.of(theBuilder);
	}
}
