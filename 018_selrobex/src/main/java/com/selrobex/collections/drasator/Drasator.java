/*
 * Implements the DBMS interface for one Drasator server. The constructors fix a server address and
 * credentials, falling back to a default DrasatorServerAddress and
 * DrasatorCredentials.getDefault(). Each getDB or getReasoningDB overload that takes a name passes
 * these through the DrasatorDB builder chain and ends with open(). getCollection and dropDatabase
 * both rely on getDB(String), and close() closes whatever connections mOpenConnections holds.
 */
package com.selrobex.collections.drasator;

import com.selrobex.collections.DB;
import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBMS;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DBMS that reaches one Drasator server. Every getDB call opens a new DB with the stored address
 * and credentials, and does not reuse an earlier one.
 */
public final class Drasator implements DBMS {

    static Logger mLog = LoggerFactory.getLogger(Drasator.class);

    /**
     * Package-visible list that close() walks; close() closes each entry but does not clear the
     * list.
     */
    Collection<DBConnection> mOpenConnections = Lists.newArrayList();

    DrasatorServerAddress mServerInfo;
    DrasatorCredentials mCredentials;

    public Drasator() {
        this(new DrasatorServerAddress(), DrasatorCredentials.getDefault());
    }

    public Drasator(String theProtocol, String theHost, int thePort) {
        this(new DrasatorServerAddress(theProtocol, theHost, thePort), DrasatorCredentials.getDefault());
    }

    public Drasator(DrasatorServerAddress theAddress) {
        this(theAddress, DrasatorCredentials.getDefault());
    }

    public Drasator(String theProtocol, String theHost, int thePort, String theUser, String thePwd) {
        this(new DrasatorServerAddress(theProtocol, theHost, thePort), new DrasatorCredentials(theUser, thePwd));
    }

    /**
     * Every other constructor delegates here, so the address and credentials are set once and
     * reused by all later getDB calls.
     */
    public Drasator(DrasatorServerAddress theAddress, DrasatorCredentials theCredentials) {
        mServerInfo = theAddress;
        mCredentials = theCredentials;
    }

    /**
     * Static route that ignores any stored address and credentials: the connection is opened from
     * the configuration first, then wrapped as a DB and opened.
     */
    public static DB getDB(ConnectionConfiguration theConnectionConfiguration) throws CollectionsException {
        return DrasatorDB.getDB(DrasatorConnection.open(theConnectionConfiguration)).open();
    }

    @Override
    public DB getDB(String theName) throws CollectionsException {
        return
                DrasatorDB.getDB(theName)
                        .inServer(mServerInfo)
                        .withCredentials(mCredentials)
                        .open();
    }

    @Override
    public DB getDB(String theName, Options theOptions) throws CollectionsException {
        return
                DrasatorDB.getDB(theName)
                        .inServer(mServerInfo)
                        .withCredentials(mCredentials)
                        .withOptions(theOptions)
                        .open();
    }

    /**
     * Wraps an existing connection without calling open() and without the stored address or
     * credentials, unlike the overloads that take a name.
     */
    @Override
    public DB getDB(DBConnection theConnection) {
        return DrasatorDB.getDB(theConnection);
    }

    /**
     * Same chain as getDB(String) with the reasoning flag added before open(); the overload below
     * also applies options first.
     */
    @Override
    public DB getReasoningDB(String theName, boolean theReasoningEnabled) throws CollectionsException {
        return
                DrasatorDB.getDB(theName)
                        .inServer(mServerInfo)
                        .withCredentials(mCredentials)
                        .withReasoning(theReasoningEnabled)
                        .open();
    }

    @Override
    public DB getReasoningDB(String theName, Options theOptions, boolean theReasoningEnabled) throws CollectionsException {
        return
                DrasatorDB.getDB(theName)
                        .inServer(mServerInfo)
                        .withCredentials(mCredentials)
                        .withOptions(theOptions)
                        .withReasoning(theReasoningEnabled)
                        .open();
    }

    /**
     * Splits at the first dot into database and collection names, so "sales.orders.old" gives
     * database "sales" and collection "orders.old". A path with no dot, or one starting with a dot
     * (idx 0), returns null without contacting the server.
     */
    @Override
    public DBCollection getCollection(String theStrPath) {
        int idx = theStrPath.indexOf('.');
        if (idx > 0) {
            String dbName = theStrPath.substring(0, idx);
            String colName = theStrPath.substring(idx + 1);
            try {
                return getDB(dbName).getCollection(colName);
            } catch (Exception e) {
                mLog.error("Got an Exception trying to get a Collection via a String Path" ,e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Opens a fresh DB for the name only in order to drop it; a failure while opening propagates
     * as CollectionsException.
     */
    @Override
    public void dropDatabase(String dbName) throws CollectionsException {
        this.getDB(dbName).drop();
    }

    @Override
    public void close() {
        for (DBConnection aConn : mOpenConnections) {
            try {
                // Each connection is closed on its own, so a failure on one does not stop the rest
                // from being closed.
                aConn.close();
            } catch (CollectionsException e) {
                // Don't really need to worry much about this one.
            }
        }
    }
}
