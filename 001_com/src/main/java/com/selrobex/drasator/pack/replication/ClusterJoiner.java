package com.selrobex.drasator.pack.replication;

/**
 * Represents a simple unit of work to join a cluster
 */
public interface ClusterJoiner {

    /**
     * Performs the whole join; any failure reaches the caller as an exception.
     */
    void joinCluster() throws Exception;
}
