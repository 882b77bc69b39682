/*
 * Exposes one file-system directory as a store of named files: each name is resolved against an
 * absolute root, and files, moves, copies, deletes and listings act on that resolved path. Opening
 * creates the root, replacing a plain file of the same name. One temp directory is created lazily
 * and shared by every directory that getTemporary returns. close deletes it recursively and blocks
 * later getTemporary calls, while clearTempFiles only empties it.
 */
package com.selrobex.common.io.disk;

import com.selrobex.common.io.Files2;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;
import com.google.common.io.MoreFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

public class DiskDirectory extends AbstractDirectory {
	public static final String TEMP_PREFIX = "tempDir";
	
	private final Path mRootDir;
	private final DiskFile.Factory mFileFactory;

	private Path mTempDir;
	private boolean mDeletedTempDirOnClose = false;

	public DiskDirectory(File theDirectory, DiskFile.Factory theFileFactory) throws IOException {
		this(theDirectory.toPath(), theFileFactory);
	}

	public DiskDirectory(Path theDirectory, DiskFile.Factory theFileFactory) throws IOException {		
		// Made absolute once, so resolved paths and toString report the full location.
		mRootDir = theDirectory.toAbsolutePath();

		if (Files.exists(mRootDir)) {
			if (!Files.isDirectory(mRootDir)) {
				// A regular file at the root path is removed and replaced by an empty directory;
				// its parent already exists, so createDirectory is enough.
				Files.delete(mRootDir);
				Files.createDirectory(mRootDir);			
			}
		}
		else {
			// When the root is missing, createDirectories also builds any absent parent
			// directories.
			Files.createDirectories(mRootDir);			
		}
		mFileFactory = theFileFactory;
	}

	@Override
	public String toString() {
		return mRootDir.toString();
	}

	@Override
	public void close() throws IOException {
		if (mTempDir != null) {
			// Checked again under the lock so that concurrent closes delete the temp tree only
			// once.
			synchronized (this) {
				if (mTempDir != null) {
					Files2.deleteRecursively(mTempDir);
					mTempDir = null;
					mDeletedTempDirOnClose = true;
				}
			}
		}
	}
	
	@Override
	public void deleteFile(String theName) throws IOException {
		Files.delete(get(theName));		
	}

	public boolean deleteFileIfExists(String theName) throws IOException {
		return Files.deleteIfExists(get(theName));
	}

	@Override
	public boolean fileExists(String theName) {
		return Files.exists(get(theName));
	}

	@Override
	public DiskFile getFile(String theName, IOFile.Mode theMode) throws IOException {
		return mFileFactory.create(get(theName), theMode, this);
	}

	@Override
	public List<String> getFileNames() throws IOException {
		return MoreFiles.listFiles(mRootDir).stream()
		                                    .map(entry -> entry.getFileName().toString())
		                                    .collect(Collectors.toList());
	}

	private Path get(String theName) {
		return mRootDir.resolve(theName);
	}

	@Override
	public void moveFile(String theOrigin, String theDestination) throws IOException {
		// REPLACE_EXISTING overwrites the destination; copyFile passes no options, so it fails
		// instead when the destination exists.
		Files.move(get(theOrigin), get(theDestination), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void moveFilePersistently(String theOrigin, String theDestination) throws IOException {
		Files2.movePersistently(get(theOrigin), get(theDestination));
	}

	@Override
	public void copyFile(String theOrigin, String theDestination) throws IOException {
		Files.copy(get(theOrigin), get(theDestination));		
	}

	public Path getRootDir(){
		return mRootDir;
	}

	public DiskFile.Factory getFileFactory() {
		return mFileFactory;
	}
	
	@Override
	public DiskDirectory getTemporary() throws IOException {
		Path tempDir = mTempDir;
		if (tempDir == null){
			synchronized (this){
				if (mDeletedTempDirOnClose){
					throw new IllegalStateException("The directory is closed: " + mRootDir);
				}
				if (mTempDir == null){
					// Created in the platform's default temp location, not under the root, and
					// reused by later calls.
					mTempDir = Files.createTempDirectory(TEMP_PREFIX);
				}
				tempDir = mTempDir;
			}
		}
		// Each call wraps the same path in a new object with its own temp state, so closing that
		// object leaves this shared directory in place.
		return new DiskDirectory(tempDir, mFileFactory);
	}

	public void clearTempFiles() throws IOException{
		Path tempDir = mTempDir;
		if (tempDir != null){
			// Empties the temp directory but keeps it; this does nothing until getTemporary has
			// created one.
			Files2.deleteDirectoryContents(tempDir);
		}
	}

	@Override
	public void clearFiles() throws IOException {
		Files2.deleteDirectoryContents(mRootDir);
	}
}
