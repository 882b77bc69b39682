/*
 * Does the same over a File, whose init variant counts the bytes read and builds a file-channel
 * backed input.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogHandler;

import java.io.File;
import java.io.IOException;

public final class DiskFileTxLogReader extends BaseDiskTxLogReader<File> {

	@Override
	public void read(File theInput, LogHandler theHandler) throws IOException {
		init(theInput);

		_read(theHandler);
	}
}
