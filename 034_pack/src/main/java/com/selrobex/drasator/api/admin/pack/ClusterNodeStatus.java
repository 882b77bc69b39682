/*
 * Pairs one cluster node's address with a string-keyed metadata map; currentPackStatus returns a
 * list of these.
 */
package com.selrobex.drasator.api.admin.pack;

import java.util.Map;

public class ClusterNodeStatus {

    private final String mNodeAddress;
    private final Map<String, Object> mMetadata;

    public ClusterNodeStatus(String theNodeAddress, Map<String, Object> theMetadata) {
        mNodeAddress = theNodeAddress;
        // The map reference is kept as passed, so caller changes to it show through getMetadata.
        mMetadata = theMetadata;
    }

    public String getNodeAddress() {
        return mNodeAddress;
    }
    
    public Map<String, Object> getMetadata() {
        return mMetadata;
    }
}
