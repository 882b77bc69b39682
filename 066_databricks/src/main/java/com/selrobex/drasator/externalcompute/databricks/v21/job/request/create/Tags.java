package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The tags of a job, as key-value pairs. Written as a JSON object of string keys and values.
 */
public class Tags extends StringMap {
}
