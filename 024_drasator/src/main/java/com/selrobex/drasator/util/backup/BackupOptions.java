/*
 * Declares the named options a backup dump reads, each with its default: the index order defaults
 * to SPOC, while repair and partial are off unless set.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.IndexOrder;

/**
 * Backup dump options
 */
public class BackupOptions {
	public static final Option<IndexOrder> INDEX_ORDER = Option.create("index", IndexOrder.SPOC);
	public static final Option<Boolean> REPAIR = Option.create("repair", false);
	public static final Option<Boolean> PARTIAL = Option.create("partial", false);
	public static final Option<String> PROCESS_ID = Option.create("process_id", "");
}
