package com.selrobex.drasator.index;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.io.IOException;
import java.nio.file.Path;

public interface Index extends AutoCloseable {

	@Override
	public void close() throws IndexException;
	
	public boolean isClosed();

	public IndexData getData();
	
	public IndexState getState();

	/**
	 * <p>
	 * Commit the changes in the specified dirty index to a new version of the index.
	 * </p>
	 * 
	 * @param theCommit the changes to commit
	 */
	public IndexData commit(IndexDataCommit theCommit) throws IndexException;
	
	public void updateMetadata(Metadata theMetadata) throws IndexException;

	/**
	 * Returns the location of this index on disk
	 * 
	 * @return the location of the index
	 */
	public Path getLocation();

    public MappingDictionary getMappings();
    
    public SelectivityStatistics getStatistics();
    
	public IndexConnection openConnection() throws IndexException;

	public IndexConnection openConnection(IsolationLevel theIsolationLevel)
			throws IndexException;

	public Metadata getOptions();

	public void optimize(Metadata theMetadata) throws IndexException;

	/**
	 * Reads the SIZE option. A null value makes the unboxing throw NullPointerException, and a
	 * value that is not a Long throws ClassCastException.
	 */
	default long size() {
		return getOptions().get(IndexOptions.SIZE);
	}

	public long getVersion();

	public String getName();

	public PlanCache getPlanCache();

	IndexLimit getIndexLimit();
	
	public long estimateDiskSize() throws IOException;
	
	public NGChangeListeners getNGChangeListeners();
}
