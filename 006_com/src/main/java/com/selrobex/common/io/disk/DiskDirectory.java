/*
 * Maps file names to files under one root directory on disk, resolving every name with get and
 * handing file opening to the DiskFile.Factory given at construction.
 */
package com.selrobex.common.io.disk;

import com.selrobex.common.io.Files2;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class DiskDirectory extends AbstractDirectory {

	private final File mRootDir;
	
	private final DiskFile.Factory mFileFactory;

	/**
	 * Construct an instance of this directory.  Files will be placed in the dir.
	 * 
	 * @param theDirectory
	 * @param theFileFactory
	 * @throws IOException
	 */
	public DiskDirectory(final File theDirectory, final DiskFile.Factory theFileFactory) throws IOException {
		Files2.createDirectory(theDirectory);
		mRootDir = theDirectory;
		mFileFactory = theFileFactory;
	}
	
	@Override
	public String toString() {
		return mRootDir.toString();
	}
	
	/**
	 * Nothing is held here; each DiskFile returned by getFile owns its channel and is closed on
	 * its own.
	 */
	@Override
	public void close() throws IOException {
		
	}
	
	@Override
	public boolean deleteFile(String theName) throws IOException {
		return get(theName).delete();
	}
	
	@Override
	public boolean fileExists(String theName) throws IOException {
		return get(theName).exists();
	}
	
	@Override
	public DiskFile getFile(String theName, IOFile.Mode theMode, long theLength) throws IOException {
		// theLength is not passed on; the factory decides the length, e.g. ChannelFile's factory
		// uses -1 for the live size.
		return mFileFactory.create(get(theName).toPath(), theMode, this);
	}
	
	@Override
	public String[] getFilenames() throws IOException {
		// File.list returns null when the root is not a directory or cannot be read.
		return mRootDir.list();
	}
	
	@Override
	public long getFileLength(String theName) throws IOException {
		// File.length gives 0 for a missing file, so an absent file and an empty one look the same
		// here.
		return get(theName).length();
	}
	
	private File get(String theName) {
		return new File(mRootDir, theName);
	}
	
	@Override
	public void moveFile(String theOrigin, String theDestination) throws IOException {
		Files.move(get(theOrigin), get(theDestination));
	}
	
	@Override
	public void copyFile(String theOrigin, String theDestination) throws IOException {
		Files.copy(get(theOrigin), get(theDestination));
	}

	public File getRootDir() {
		return mRootDir;
	}

	public DiskFile.Factory getFileFactory() {
		return mFileFactory;
	}
}
