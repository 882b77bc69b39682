package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.common.base.Options;

public interface DBMS {

    /**
     * Open a {@link DB}
     *
     * @param theDbName database name
     *
     * @return new {@code DB}
     */
    public DB getDB(String theDbName) throws CollectionsException;

    /**
     * Open a {@link DB}
     *
     * @param theDbName database name
     * @param theUserAuth connection objects including credentials
     *
     * @return new {@code DB} with {@link Options} of credentials and other connection params
     */
    public DB getDB (String theDbName, Options theUserAuth) throws CollectionsException;

    /**
     * Open a DB from the given {@link DBConnection}
     *
     * @param theConnection a {@code DBConnection}
     * @return {@code DB} built by the given {@code DBConnection}
     */

    public DB getDB (DBConnection theConnection);

    /**
     * This matches getDB(String), with theReasoning switching reasoning for the returned DB.
     */
    public DB getReasoningDB(String theName, boolean theReasoning) throws CollectionsException;

    /**
     * theUserAuth carries credentials, as in getDB(String, Options).
     */
    public DB getReasoningDB(String theName, Options theUserAuth, boolean theReasoning) throws CollectionsException;

    /**
     * Unlike the getDB methods, this declares no checked exception.
     */
    public DBCollection getCollection(String theDbName);

    public void dropDatabase(String theDbName) throws CollectionsException;

    public void close();

}
