/*
 * Guice singleton that holds this process's cluster membership. It reports enabled only when a
 * member is set and that member is not INACTIVE.
 */
package com.selrobex.drasator.pack.replication;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public final class Pack {

    private ClusterMember myClusterMember;

    @Inject
    public Pack() { }

    public boolean isEnabled() {
        // With an InactiveClusterMember set, currentState is always INACTIVE, so the pack stays
        // disabled.
        return myClusterMember != null && myClusterMember.currentState() != ClusterMember.State.INACTIVE;
    }

    public ClusterMember getMyMembership() {
        return myClusterMember;
    }
    
    @VisibleForTesting
    public void setMyClusterMember(ClusterMember theMember) {
        myClusterMember = theMember;
    }
}
