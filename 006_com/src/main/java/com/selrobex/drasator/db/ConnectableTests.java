/*
 * Contract tests for the lifecycle of any Connectable; a subclass supplies the instance through
 * createConnectable. They require that using an instance that has not been initialized or has been
 * closed throws IllegalStateException, including calling initialize again after close. They also
 * require that once the instance is initialized, null arguments throw NullPointerException.
 * Closing twice, initializing twice and closing without initializing must all succeed quietly.
 */
package com.selrobex.drasator.db;

import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.impl.SingletonTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;

import org.junit.Assert;
import org.junit.Test;

public abstract class ConnectableTests {

	/**
	 * Must return a new, uninitialized instance on each call, because every test drives the
	 * lifecycle from its start.
	 */
	public abstract Connectable createConnectable() throws Exception;

	@Test(expected=IllegalStateException.class)
	public void testCantUseUnInited() throws Exception {
		createConnectable().openConnection(createConnectionParameters());
	}

	@Test
	public void testCantUseClosed() throws Exception {
		Connectable aConnectable = createConnectable();
		aConnectable.initialize();
		aConnectable.close();

		// The state check must come before any other work, so each call below is expected to fail
		// purely because the instance is closed.
		try {
			aConnectable.openConnection(createConnectionParameters());
			Assert.fail("Should not work");
		} catch (IllegalStateException ise) {
			// yes!
		}
		
		try {
			aConnectable.optimize();
			Assert.fail("Should not have worked");
		} catch (IllegalStateException ise) {
			// yes
		}
		
		try {
			aConnectable.initialize();
			Assert.fail("Should not have worked");
		} catch (IllegalStateException ise) {
			// yes
		}
		
		try {
			// Passing null here still has to raise IllegalStateException rather than
			// NullPointerException, so the closed-state check must come before the argument check.
			aConnectable.backup(null);
			Assert.fail("Should not have worked");
		} catch (IllegalStateException ise) {
			// yes
		}
	}

	/**
	 * Builds the context for openConnection, holding only a transaction manager with no-op
	 * logging; subclasses can override it to add entries.
	 */
	protected ConnectionContext createConnectionParameters() throws Exception {
		return ConnectionContext.builder()
		                        .put(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp()))
		                        .build();
	}
	
	@Test(expected=NullPointerException.class)
	public void testNoNullContextToOpenConnection() throws Exception {
		Connectable aConnectable = createConnectable();
		try {
			aConnectable.initialize();
			aConnectable.openConnection(null);
		} finally {
			aConnectable.close();
		}
	}
	
	@Test(expected=NullPointerException.class)
	public void testNoNullToBackup() throws Exception {
		Connectable aConnectable = createConnectable();
		try {
			aConnectable.initialize();
			aConnectable.backup(null);
		} finally {
			aConnectable.close();
		}
	}
	
	@Test(expected=IllegalStateException.class)
	public void testNoBackupWithoutInit() throws Exception {
		Connectable aConnectable = createConnectable();
		try {
			aConnectable.backup(null);
		} finally {
			aConnectable.close();
		}
	}
	
	@Test(expected=IllegalStateException.class)
	public void testNoOptimizeWithoutInit() throws Exception {
		Connectable aConnectable = createConnectable();
		try {
			aConnectable.optimize();
		} finally {
			aConnectable.close();
		}
	}
	
	@Test
	public void testReCloseOk() throws Exception {
		Connectable aConnectable = createConnectable();
		aConnectable.close();
		aConnectable.close();
	}
	
	@Test
	public void testReInitOk() throws Exception {
		Connectable aConnectable = createConnectable();
		try {
			aConnectable.initialize();
			aConnectable.initialize();
		} finally {
			aConnectable.close();
		}
	}
	
	@Test
	public void testCloseNoInitOk() throws Exception {
		createConnectable().close();
	}
}
