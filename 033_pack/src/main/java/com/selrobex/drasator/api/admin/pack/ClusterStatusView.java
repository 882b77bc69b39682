package com.selrobex.drasator.api.admin.pack;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A serializable view on the current members of a Drasator Cluster.
 *
 */
public class ClusterStatusView {

    private List<ClusterNodeStatus> nodes = new ArrayList<>();

    // The coordinator is always placed first in the list
    public void addNode(final ClusterNodeStatus newMember) {
        if (newMember.isCoordinator()) {
            // Inserting at index zero shifts the other nodes. If several coordinators are added,
            // the most recently added one ends up first.
            nodes.add(0, newMember);
        } else {
            nodes.add(newMember);
        }
    }

    /**
     * Returns the list of known nodes in the pack.
     */
    @JsonProperty("nodes")
    public List<ClusterNodeStatus> getNodes() {
        return nodes;
    }

}
