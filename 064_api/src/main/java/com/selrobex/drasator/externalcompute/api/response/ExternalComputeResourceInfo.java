package com.selrobex.drasator.externalcompute.api.response;

/**
 * tag interface
 */
public interface ExternalComputeResourceInfo {
}
