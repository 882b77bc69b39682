package com.selrobex.drasator.pack.replication;

/**
 * <p>
 * Interface for managing a participants {@link ClusterState}.
 * </p>
 */
public interface Participant {

	/**
	 * Return the id of the participant
	 *
	 * @return the id of the participant
	 */
	String getId();

	/**
	 * Return the address of the participant
	 *
	 * @return The address of the participant
	 */
	String getAddress();

	/**
	 * Return the path of the participant
	 *
	 * @return Return the path of the participant
	 */
	String getPath();

	/**
	 * Join the participant to the cluster
	 * @throws Exception
	 */
	void join() throws Exception;

    /**
     * Return if the participant has the joined status
     *
     * @return true if the participant is joined
     */
	boolean isJoined();

    /**
     * Have a participant leave the cluster.
     *
     * @throws Exception
     */
	void leave() throws Exception;

    /**
     * Null participant
     */
    enum NotAssigned implements Participant {
        INSTANCE;

        @Override
        public String getId() {
            // Id, address and path are all null, so callers reading them must handle null.
            return null;
        }

        @Override
        public String getAddress() {
            return null;
        }

        @Override
        public String getPath() {
            return null;
        }

        @Override
        public void join() throws Exception {

        }

        @Override
        public boolean isJoined() {
            return false;
        }

        @Override
        public void leave() {

        }
    }
}
