/*
 * Resolves a provider type to a compute provider object, building a new provider instance on every
 * call rather than caching one, so the singleton holds no state between calls.
 */
package com.selrobex.drasator.externalcompute.core;

import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.databricks.DatabricksComputeProvider;
import com.selrobex.drasator.externalcompute.spark.SparkComputeProvider;
import com.google.inject.Singleton;

@Singleton
public class ExternalComputeImpl implements ExternalCompute {
    @Override
    public ExternalComputeProvider getExternalComputeProvider(ExternalComputeProviderType externalComputeProviderType) throws ExternalComputeException {
        // Switching on a null type throws NullPointerException before any case is tried.
        switch (externalComputeProviderType) {
            case DATABRICKS:
                return new DatabricksComputeProvider();

            case SPARK:
                return new SparkComputeProvider();

            // Any enum constant without a case above lands here as a checked
            // ExternalComputeException naming the type.
            default:
                throw new ExternalComputeException(String.format("External compute of type: %s not supported", externalComputeProviderType.toString()));
        }
    }
}
