/*
 * Wraps another Connection and forwards each Connection method to it unchanged. Subclasses
 * override the methods whose behavior they want to change and reach the wrapped object through
 * getConnection(). Transactions, queries, builders and exports are all created by the wrapped
 * connection, so their state lives there and not in this wrapper.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Base class for anyone wishing to override some Connection implementation methods.</p>
 */
public class DelegatingConnection implements Connection {

	/**
	 * Set once and never checked for null; a null connection fails on the first forwarded call.
	 */
	private final Connection mConnection;

	public DelegatingConnection(Connection theConnection) {
		mConnection = theConnection;
	}

	/**
	 * Every forwarding method except name() goes through this accessor, so overriding it redirects
	 * them all to another connection.
	 */
	protected Connection getConnection() {
		return mConnection;
	}

	@Override
	public String name() {
		// Reads the field directly, so it keeps reporting the wrapped connection's name even if
		// getConnection() is overridden.
		return mConnection.name();
	}

	@Override
	public Exporter export() throws DrasatorException {
		return getConnection().export();
	}

	@Override
	public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
		return getConnection().generateModel(theInputFormat, theOptions);
	}

	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
		return getConnection().isReasoningEnabled();
	}

	@Override
	public String getSchema() {
		return getConnection().getSchema();
	}

	@Override
	public <T extends Connection> T as(final Class<T> theView) throws DrasatorException {
		// The view is produced by the wrapped connection, which holds no reference to this
		// wrapper, so a subclass's overrides do not apply to calls made on that view.
		return getConnection().as(theView);
	}

	@Override
	public Adder add() throws DrasatorException {
		// The Adder, Remover and Getter come from the wrapped connection, so their work targets
		// that connection.
		return getConnection().add();
	}

	@Override
	public Remover remove() throws DrasatorException {
		return getConnection().remove();
	}

	@Override
	public Getter get() throws DrasatorException {
		return getConnection().get();
	}

	@Override
	public UUID begin() throws DrasatorException {
		// begin, rollback and commit forward with no local bookkeeping; the transaction belongs to
		// the wrapped connection.
		return getConnection().begin();
	}

	@Override
	public void rollback() throws DrasatorException {
		getConnection().rollback();
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		return getConnection().commit();
	}

	@Override
	public void close() throws DrasatorException {
		// Closing the wrapper closes the wrapped connection too; nothing else is released here.
		getConnection().close();
	}

	@Override
	public boolean isOpen() throws IllegalStateException {
		// isOpen reports the wrapped connection's state, so it turns false once that connection is
		// closed by any holder.
		return getConnection().isOpen();
	}

	@Override
	public long size() throws DrasatorException {
		return getConnection().size();
	}

	@Override
	public NamespacesInfo namespaces() throws DrasatorException {
		return getConnection().namespaces();
	}

	@Override
	public AdminConnection admin() throws DrasatorException {
		return getConnection().admin();
	}

	@Override
	public <T> T getOption(final MetaProperty<T> theOption) throws DrasatorException {
		return getConnection().getOption(theOption);
	}

	@Override
	public SelectQuery select(final String theQuery) throws DrasatorException {
		// Query objects are built by the wrapped connection; override these methods to change or
		// wrap the query that is returned.
		return getConnection().select(theQuery);
	}

	@Override
	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
		return getConnection().select(theQuery, theBase);
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
		return getConnection().selectPlan(theQuery);
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery, final String theBase)
			throws DrasatorException {
		return getConnection().selectPlan(theQuery, theBase);
	}

	@Override
	public GraphQuery graph(final String theQuery) throws DrasatorException {
		return getConnection().graph(theQuery);
	}

	@Override
	public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
		return getConnection().graph(theQuery, theBase);
	}

	@Override
	public PathQuery paths(final String theQuery) throws DrasatorException {
		return getConnection().paths(theQuery);
	}

	@Override
	public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
		return getConnection().paths(theQuery, theBase);
	}

	@Override
	public BooleanQuery ask(final String theQuery) throws DrasatorException {
		return getConnection().ask(theQuery);
	}

	@Override
	public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
		return getConnection().ask(theQuery, theBase);
	}

	@Override
	public UpdateQuery update(final String theQuery) throws DrasatorException {
		return getConnection().update(theQuery);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
		return getConnection().update(theQuery, theBase);
	}

	@Override
	public Map<String, Object> currentStatus() throws DrasatorException {
		// Status and transaction listings come straight from the wrapped connection.
		return getConnection().currentStatus();
	}

	@Override
	public Collection<TxInfo> transactions() throws DrasatorException {
		return getConnection().transactions();
	}

	@Override
	public GraphAliases graphAliases() {
		// Unlike most methods here, this one declares no DrasatorException, matching the
		// interface.
		return getConnection().graphAliases();
	}
}
