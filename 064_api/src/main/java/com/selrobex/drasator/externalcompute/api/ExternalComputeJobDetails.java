package com.selrobex.drasator.externalcompute.api;

/**
 * tag interface
 */
public interface ExternalComputeJobDetails {
}
