package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.util.List;

/**
 * Admin connection with added cluster-wide calls, each of which may throw DrasatorException.
 */
public interface ClusterAdminConnection extends AdminConnection {

    public List<String> getNodes() throws DrasatorException;

    public void shutdownAll() throws DrasatorException;

    public List<ClusterNodeStatus> currentPackStatus() throws DrasatorException;

}
