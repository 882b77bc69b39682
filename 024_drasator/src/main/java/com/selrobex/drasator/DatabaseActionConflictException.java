package com.selrobex.drasator;

/**
 * An exception thrown when database management actions conflict with one another.
 * For instance, trying to create a database that&rsquo;s already in the process of being created.
 */
@SuppressWarnings("serial")
public class DatabaseActionConflictException extends DrasatorException {

    /**
     * Built only through the factories below. For example, creationConflict("db", t) gives "There
     * was a conflict attempting to CREATE database 'db'".
     */
    private DatabaseActionConflictException(String theDbName, String actionName, Throwable t) {
        super("There was a conflict attempting to " + actionName + " database '" + theDbName + "'", t);
    }

    /**
     * Rebuilt from a server's error message.
     */
    public DatabaseActionConflictException(String message) {
        super(message);
    }

    public static DatabaseActionConflictException creationConflict(String dbName, Throwable t) {
        return new DatabaseActionConflictException(dbName, "CREATE", t);
    }

    public static DatabaseActionConflictException restoreConflict(String dbName, Throwable t) {
        return new DatabaseActionConflictException(dbName, "RESTORE", t);
    }

    public static DatabaseActionConflictException dropConflict(String dbName, Throwable t) {
        return new DatabaseActionConflictException(dbName, "DROP", t);
    }
}
