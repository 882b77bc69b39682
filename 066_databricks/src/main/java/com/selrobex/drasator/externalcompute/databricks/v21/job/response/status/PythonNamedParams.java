package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The Python named parameters a run was triggered with. Written as a JSON object of string keys and values.
 */
public class PythonNamedParams extends StringMap {
}
