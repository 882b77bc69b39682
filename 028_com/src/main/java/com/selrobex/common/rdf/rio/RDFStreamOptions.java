/*
 * Holds shared static option constants, each pairing a key with a default.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.SystemUtil;

public final class RDFStreamOptions {

	/**
	 * The default comes from SystemUtil.getPropertyAsLong on the same key, given 10 * 1024 * 1024
	 * = 10485760 as fallback.
	 */
	public static final Option<Long> MULTI_THREAD_FILE_SIZE = Option.create("stark.io.multi_thread.file.size",SystemUtil.getPropertyAsLong("stark.io.multi_thread.file.size",(10 * 1024 * 1024)));

	/**
	 * Capped at 4: two processors give 2, sixteen give 4.
	 */
	public static final Option<Integer> THREAD_COUNT = Option.create("stark.io.threads", Math.min(4, Runtime.getRuntime().availableProcessors()));

	public static final Option<Integer> BATCH_SIZE = Option.create("stark.io.line_batch.size", 10000);

	public static final Option<Integer> QUEUE_SIZE = Option.create("stark.io.line_batch.queue.size", 10);

}
