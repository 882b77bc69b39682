package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The named parameters of the Python wheel tasks of a run. Written as a JSON object of string keys and values.
 */
public class PythonNamedParams extends StringMap {
}
