/*
 * Builds replication connections to one cluster member, choosing http or https from the owning
 * cluster's SSL_REQUIRED setting and taking credentials from the cluster on demand. The data
 * connection is built directly. The admin connection is configured, tagged with the current user
 * and a connection type when a Shiro security manager is present, then connected and wrapped.
 * Failures in the admin path reach the caller only as DrasatorException.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.AbstractConnectionConfiguration;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.PackAdminConnectionImpl;
import com.selrobex.drasator.pack.replication.PackConnection;
import com.selrobex.drasator.pack.replication.PackConnectionImpl;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Throwables;

import org.apache.shiro.UnavailableSecurityManagerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrasatorClusterMemberConnector implements ClusterMemberConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorClusterMemberConnector.class);

    @Override
    public PackConnection getConnection(final ClusterMember theMember, final String theDb) throws DrasatorException {
        return new PackConnectionImpl(theDb,
                                      (theMember.getOwningCluster().getClusterConfig().get(ServerOptions.SSL_REQUIRED) ? "https://" : "http://") + theMember.getAddress(),
                                      theMember.getId(),
                                      theMember.getOwningCluster()::getCredentials);
    }

    @Override
    public PackAdminConnection getAdminConnection(final ClusterMember theMember) throws DrasatorException {
        try {
            final Cluster aCluster = theMember.getOwningCluster();

            AdminConnectionConfiguration aConfig = (AdminConnectionConfiguration) AdminConnectionConfiguration.toServer((theMember.getOwningCluster().getClusterConfig().get(ServerOptions.SSL_REQUIRED) ? "https://" : "http://") + theMember.getAddress())
                       .credentialSupplier(aCluster::getCredentials);

            // Without a security manager the connection still opens, just without the running-as
            // user, connection type and reverse DNS setting.
            try {
                 // Add the login and connection headers for tracking this internal cluster request, but only if a security manager is available.
                final String username = ShiroUtils.getAuthenticatedUsername();
                // The connection is marked as running as the authenticated username, not as the
                // holder of the cluster credentials.
                aConfig = aConfig.runningAs(username);
                aConfig.set(AbstractConnectionConfiguration.CONNECTION_TYPE, PackConnectionImpl.CONNECTION_TYPE);
                aConfig.set(LoginConnectionConfiguration.KRB5_REVERSE_DNS, false);
            } catch(UnavailableSecurityManagerException noSecEx) {
                LOGGER.warn("There is no security manager for the pack client thus we are not setting the replication headers.");
            }

            final AdminConnection aConnection = aConfig.connect();
            // The cast requires connect to return an AdminConnectionImpl; a ClassCastException
            // otherwise is caught below and wrapped in DrasatorException.
            return new PackAdminConnectionImpl((AdminConnectionImpl) aConnection);
        } catch (Exception e) {
            // A DrasatorException passes through unchanged; every other exception is wrapped in
            // one.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}
