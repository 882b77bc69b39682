/*
 * Supplies a default size for getFile calls that give none, and generates temporary file names
 * from random UUIDs.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;

import java.io.IOException;
import java.util.UUID;

public abstract class AbstractDirectory implements Directory {

	public static final long DEFAULT_FILESIZE = 2621440L;

	protected final long mDefaultFilesize;

	protected AbstractDirectory() {
		this(DEFAULT_FILESIZE);
	}

	protected AbstractDirectory(long theDefaultFilesize) {
		mDefaultFilesize = theDefaultFilesize;
	}

	@Override
	public IOFile getFile(String theName, IOFile.Mode theMode) throws IOException {
		return getFile(theName, theMode, mDefaultFilesize);
	}

	@Override
	public synchronized String getTempFilename() throws IOException {
		String id;
		// Draws UUIDs until one names no existing file; the method is synchronized, but it creates
		// no file.
		do {
			id = UUID.randomUUID().toString();
		}
		while (fileExists(id));
		return id;
	}
}
