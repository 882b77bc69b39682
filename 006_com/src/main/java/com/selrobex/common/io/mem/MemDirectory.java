/*
 * Keeps in-memory files in a hash map keyed by name, so every lookup, rename, copy and delete is a
 * map operation. getFile rewinds and returns an existing file, or creates and registers a new one.
 * moveFile re-keys the same file object, while copyFile stores an independent copy. close does
 * nothing, and getTemporary returns a fresh, empty directory.
 */
package com.selrobex.common.io.mem;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>In memory directory implementation.</p>
 *
 *
 */
public class MemDirectory extends AbstractDirectory {

	/**
	 * The raw files in this directory.
	 */
	private final Map<String, MemFile> mFiles = Maps.newHashMap();

	/**
	 * The default size of the Mem directory in bytes
	 */
	private static final int DEFAULT_SIZE = 1 << 18; // 256K

	/**
	 * Create a new MemDirectory with a default size
	 */
	public MemDirectory() {
		super(DEFAULT_SIZE);
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void deleteFile(final String theName) throws IOException {
		mFiles.remove(theName);
	}

	@Override
	public boolean fileExists(final String theName) throws IOException {
		return mFiles.containsKey(theName);
	}

	public long getFileLength(final String theName) throws IOException {
		MemFile aFile = mFiles.get(theName);

		if (aFile != null) {
			return aFile.length();
		}

		// Unlike fileExists, a missing name is an error here rather than a false or zero result.
		throw new IOException("File not found: " + theName);
	}

	@Override
	public List<String> getFileNames() throws IOException {
		return new ArrayList<>(mFiles.keySet());
	}

	@Override
	public MemDirectory getTemporary() throws IOException {
		return new MemDirectory();
	}

	public String[] getFilenames() throws IOException {
		return mFiles.keySet().toArray(new String[mFiles.size()]);
	}

	@Override
	public MemFile getFile(final String theName, final IOFile.Mode theMode, final long theLength) throws IOException {
		if (mFiles.containsKey(theName)) {
			MemFile result = mFiles.get(theName);
			// The same object is returned to every caller, so rewinding also moves the position
			// seen by anyone already holding it; the requested mode and length are ignored.
			result.setPosition(0L);
			return result;
		}
		else {
			// The length is cast to int and wrapped in a fixed-capacity buffer, so the file never
			// grows beyond it.
			MemFile aFile = new MemFile(theName, theMode, (int) theLength, this);

			mFiles.put(theName, aFile);

			return aFile;
		}
	}

	@Override
    public void moveFile(final String theOrigin, final String theDestination) throws IOException {
        if (mFiles.containsKey(theOrigin)){
            // An existing destination entry is replaced without error.
            mFiles.put(theDestination, mFiles.remove(theOrigin));
        } else {
            throw new IOException(theOrigin + " not found");
        }
    }

	@Override
	public void copyFile(final String theOrigin, final String theDestination) throws IOException {
        if (mFiles.containsKey(theOrigin)){
            // The copy clones the backing array and keeps the position, so later writes to either
            // file leave the other unchanged.
            mFiles.put(theDestination, mFiles.get(theOrigin).copy());
        } else {
            throw new IOException(theOrigin + " not found");
        }
    }	
}
