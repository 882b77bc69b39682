package com.selrobex.drasator;

/**
 * Keys of the map returned by QueryInfo.getMetadata.
 */
public enum QueryMetadataKey {
         /**
          * The agent initiating the query (e.g. what product the query originated from)
          */
         DRASATOR_AGENT,

         /**
          * A query hint that indicates whether the query engine should skip SDU usage tracking.
          */
         SKIP_SDU_TRACKING
 }
