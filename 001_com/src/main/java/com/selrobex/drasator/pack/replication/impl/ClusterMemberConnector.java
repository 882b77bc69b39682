/*
 * Declares how replication code reaches a cluster member: a data connection to one named database,
 * or an admin connection to the member, each able to throw DrasatorException.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.PackConnection;

public interface ClusterMemberConnector {
    PackConnection getConnection(final ClusterMember theMember, String theDatabase) throws DrasatorException;

    PackAdminConnection getAdminConnection(ClusterMember theMember) throws DrasatorException;
}
