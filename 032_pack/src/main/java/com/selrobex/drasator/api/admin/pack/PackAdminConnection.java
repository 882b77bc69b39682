package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * <p>Represents an administrative connection to a drasator cluster server node.
 */
public interface PackAdminConnection extends AdminConnection {

	/**
	 * None of these methods declares a checked exception. The implementation rethrows client
	 * failures as DrasatorException.
	 */
	List<String> getNodes();
	
	Collection<QueryInfo> queryList();
	
	QueryInfo queryGet(String theId);
	
	void queryKill(String theId);

	Backup syncFull(String theDb);

	InputStream sync(String theDb, String theTxId);

	Metadata syncDbOptions(String theDb);

	void hardOffline(String theDb);

	void updateAdminTx(UUID theUUID);
}
