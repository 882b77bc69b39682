package com.selrobex.drasator;

/**
 * An exception for signaling conflicts in attempting actions on a database.
 *
 */
public class DatabaseActionConflictException extends DrasatorException {
	/**
	 * Constructs a new instance.
	 *
	 * @param theDbName name of the database
	 * @param actionName name of the action that conflicted
	 */
	private DatabaseActionConflictException(final String theDbName, String actionName) {
		// creationConflict("db") gives "There was a conflict attempting to CREATE database 'db'".
		super("There was a conflict attempting to " + actionName + " database '" +
		      theDbName + "'");
	}

	public DatabaseActionConflictException(String message) {
		super(message);
	}

	public static DatabaseActionConflictException creationConflict(String dbName) {
		return new DatabaseActionConflictException(dbName, "CREATE");
	}

	public static DatabaseActionConflictException dropConflict(String dbName) {
		return new DatabaseActionConflictException(dbName, "DROP");
	}
}
