package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The notebook parameters a run was triggered with, by name. Written as a JSON object of string keys and values.
 */
public class NotebookParams extends StringMap {
}
