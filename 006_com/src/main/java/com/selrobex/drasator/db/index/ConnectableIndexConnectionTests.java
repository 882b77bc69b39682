/*
 * Runs the shared ConnectableConnectionTests suite once per parameter, each supplying fresh
 * ConnectableIndexConnection instances. One parameter wraps a new empty index's raw connection
 * through ConnectableIndex.of. The other builds a full ConnectableIndex over in-memory metadata
 * and opens a connection through it. openConnection delegates to the supplier, so the inherited
 * tests exercise both paths the same way.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableConnectionTests;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class ConnectableIndexConnectionTests extends ConnectableConnectionTests {

    private final Supplier<ConnectableIndexConnection> mConnectionSupplier;

    public ConnectableIndexConnectionTests(Supplier<ConnectableIndexConnection> theConnectionSupplier) {
        mConnectionSupplier = theConnectionSupplier;
    }

    @Parameterized.Parameters
    public static Collection<Object[]> parameters() {
        Object[][] aParams = {
                {
                    new Supplier<ConnectableIndexConnection>(){
                        public ConnectableIndexConnection get() {
                            try {
                                // Each get call creates a new empty index, so tests share no data.
                                // The checked IndexException is rethrown unchecked because
                                // Supplier.get cannot declare it.
                                return ConnectableIndex.of(TestUtil.createEmptyIndex().openConnection());
                            }
                            catch (IndexException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                },
                {
                    new Supplier<ConnectableIndexConnection> (){
                        
                        public ConnectableIndexConnection get() {
                            try {
                                ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.of(IndexOptions.memory("test")), TestUtil.getIndexIO(), TestUtil.createEmptyIndex());
                                // initialize must precede openConnection, whose state check fails
                                // otherwise. The context has to carry a TransactionManager because
                                // openConnection requires one.
                                aConnectableIndex.initialize();
                                return aConnectableIndex.openConnection(ConnectionContext.builder().put(TransactionManager.class, new PerThreadTransactionManager(TxLogs.noOp())).build()) ;
                            } catch (Exception e) {
                                  throw new RuntimeException(e);
                            }
                        }
                    }
                } 
        };
        
        // Each row becomes the single constructor argument of one parameterized run.
        return Arrays.asList(aParams);
    }
    @Override
    public ConnectableConnection openConnection() {
        return mConnectionSupplier.get();
    }
}
