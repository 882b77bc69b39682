package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.selrobex.drasator.externalcompute.databricks.v21.job.StringMap;

/**
 * The parameters of the notebook tasks of a run, by name. Written as a JSON object of string keys and values.
 */
public class NotebookParams extends StringMap {
}
