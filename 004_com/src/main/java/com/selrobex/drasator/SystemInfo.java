package com.selrobex.drasator;

import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.util.Collection;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * Holds system-wide records: the version last run, the last admin transaction, one index info
 * entry per name, and the stored queries and functions.
 */
public interface SystemInfo extends AutoCloseable{

	void setLastVersionRun(String theVersion) throws DrasatorException;

	String getLastVersionRun() throws DrasatorException;

	/**
	 * Stores a named system-wide value (one value per key), e.g. the JWT audience.
	 */
	void setSystemInfoKey(String theKey, String theValue) throws DrasatorException;

	/**
	 * @return the value stored for the key, or null if none is
	 */
	String getSystemInfoKey(String theKey) throws DrasatorException;

	void init(BiFunction<Integer, Metadata, Metadata> theInit);

	UUID getLastAdminTx();

	void updateLastAdminTx(UUID theTx);

	void backup(Backup.BackupSink theSink) throws DrasatorException;

	String restore(IndexBackup theBackup) throws DrasatorException;

	/**
	 * Narrows the thrown type from AutoCloseable's Exception to DrasatorException, so callers only
	 * need to catch that.
	 */
	@Override
	void close() throws DrasatorException;

	void save() throws DrasatorException;

	void add(IndexInfo theInfo) throws DrasatorException;

	boolean delete(String theName) throws DrasatorException;

	Collection<String> list() throws DrasatorException;

	int size() throws DrasatorException;

	IndexInfo getInfo(String theName) throws DrasatorException;

	<T> boolean set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException;

	StoredQueries getStoredQueries();

	StoredFunctions getStoredFunctions();
}
