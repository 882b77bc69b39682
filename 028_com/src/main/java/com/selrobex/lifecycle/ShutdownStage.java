package com.selrobex.lifecycle;

/**
 * Stages for shutting down components
 */
public enum ShutdownStage {
    /**
     * Shutdown phase for the system indices
     */
    SystemIndexShutdown,
    /**
     * Shutdown the storage cores
     */
    NativeStorageKernelShutdown,
    /**
     * Shutdown the transaction manager
     */
    TxnManagerShutdown
}
