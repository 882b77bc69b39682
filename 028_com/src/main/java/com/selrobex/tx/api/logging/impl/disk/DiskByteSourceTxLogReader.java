/*
 * Reads a single framed tx log from a ByteSource into the given handler. It opens the source with
 * init and then drains it with _read.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;
import com.google.common.io.ByteSource;

import java.io.IOException;

public class DiskByteSourceTxLogReader extends BaseDiskTxLogReader<ByteSource> {

	@Override
	public void read(ByteSource theInput, LogHandler theHandler) throws IOException {
		init(theInput);

		_read(theHandler);
	}
}
