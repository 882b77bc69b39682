/*
 * Declares a store of system-wide state: the last version run, the last commit id, and a
 * collection of IndexInfo entries keyed by name. Those entries can be added, deleted, listed,
 * counted and looked up, and single metadata properties can be set on them. It also declares read,
 * save, close, backup and restore operations.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.util.backup.Backup;

import java.util.Collection;

public interface SystemInfo {
	/**
	 * Sets the last Drasator version run
	 *
	 * @param theVersion the version
	 * @throws DrasatorException
	 */
	public void setLastVersionRun(String theVersion) throws DrasatorException;

	public String getLastVersionRun() throws DrasatorException;

	public long getLastCommitId();

	void backup(Backup.BackupSink theSink) throws DrasatorException;

	String restore(Backup theBackup) throws DrasatorException;

	public void close() throws DrasatorException;

	public void read() throws DrasatorException;

	public void save() throws DrasatorException;

	public void add(IndexInfo theInfo) throws DrasatorException;

	public boolean delete(String theName) throws DrasatorException;

	public Collection<String> list() throws DrasatorException;

	public int size() throws DrasatorException;

	public IndexInfo getInfo(String theName) throws DrasatorException;

	public <T> boolean set(String theName, MetaProperty<T> theProp, T theValue) throws DrasatorException;
}
