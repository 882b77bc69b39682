/*
 * Enumerates the kinds of process. Each kind carries a display name returned by toString and three
 * flags: whether it reports progress, whether it is replicated, and whether it mutates data. The
 * three-argument constructor sets the mutation flag to false. internalId builds process IDs from
 * ProcessManager.INTERNAL_PREFIX, the constant name, the user and the database.
 */
package com.selrobex.drasator.process;

import com.google.common.base.Preconditions;

public enum ProcessType {
    /**
     * The arguments are the display name, hasProgress, isReplicated and isMutation. Transaction,
     * for example, reports no progress but is replicated and a mutation.
     */
    Transaction("Transaction", false, true, true),
    Query("Query", false, false, true),
    /**
     * With only three arguments, isMutation defaults to false.
     */
    Export("Data Export", true, false),
    DBBackup("DB Backup", true, true),
    ServerBackup("Server Backup", true, true),
    Restore("Data Restore", true, true, true),
    DatabaseCreation("Database Creation", true, true, true),
	Cache("Cache", true, false),
    IndexVerify("Database Verification", true, true),
    DBMigrate("Database Migration", true, false, true),
    Optimize("Database Optimization", true, true),
    Statistics("Computing statistics", true, false),
    FTSIndexing("Full-Text Search Indexing", true, false),
    Online("Bringing Database Online", false, false),
    Startup("Startup", false, false),
    Storage("Storage", true, false),
    Unknown("Unknown", false, false),
    SchemaReasoning("Schema Reasoning", false, false),
    SameAsMaterialization("owl:sameAs Indexing", true, false),
    Explanation("Explaining Inferences", false, false),
    ClusterFail("Error Node Unreachable", false, false)
    ;

	private final String mName;
	private final boolean hasProgress;
	private final boolean isReplicated;
	private final boolean isMutation;

	ProcessType(String name, boolean hasProgress, boolean theIsReplicated) {
        this(name, hasProgress, theIsReplicated, false);
	}

	ProcessType(String name, boolean hasProgress, boolean theIsReplicated, boolean isMutation) {
        mName = name;
		this.hasProgress = hasProgress;
		this.isReplicated = theIsReplicated;
		this.isMutation = isMutation;
	}

    /**
     * Returns the display name rather than the constant name, so DBBackup prints as "DB Backup",
     * while name() and internalId still use "DBBackup".
     */
    public String toString() {
        return mName;
    }

	public boolean hasProgress() {
		return hasProgress;
	}

	public boolean isReplicated() {
		return isReplicated;
	}

	public boolean isMutation() {
		return isMutation;
	}

    /**
     * Returns an internal ID for a process.
     *
     * @param dbname named of the database for the process
     * @param username named of the user for the process
     * @return internal ID
     */
    public String internalId(String dbname, String username) {
        // A null database name throws NullPointerException, while a null user becomes empty. For
        // example, Export with "sales" and a null user gives "internal-Export--sales".
        Preconditions.checkNotNull(dbname);
        username = username != null ? username : "";
        return ProcessManager.INTERNAL_PREFIX + "-" + name() + "-" + username + "-" + dbname;
    }
}
