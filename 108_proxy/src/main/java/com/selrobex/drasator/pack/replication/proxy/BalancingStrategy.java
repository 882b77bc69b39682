package com.selrobex.drasator.pack.replication.proxy;

/**
 * Chooses which participant serves each read; writes bypass this and go to the coordinator.
 */
public interface BalancingStrategy  {
	/**
	 * Get the next participating node in the cluster for producing a read response.
	 */
	public Participant next();
}
