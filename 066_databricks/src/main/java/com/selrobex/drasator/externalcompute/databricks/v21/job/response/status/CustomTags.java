package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The custom tags of a cluster, as key-value pairs. Written as a JSON object of string keys and values.
 */
public class CustomTags extends StringMap {
}
