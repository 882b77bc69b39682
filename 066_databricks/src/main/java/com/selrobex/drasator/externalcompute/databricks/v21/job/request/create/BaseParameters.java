package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The base parameters of a notebook task, by name. Written as a JSON object of string keys and values.
 */
public class BaseParameters extends StringMap {
}
