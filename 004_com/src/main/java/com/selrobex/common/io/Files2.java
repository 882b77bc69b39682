package com.selrobex.common.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * File and directory utilities that {@link Files} lacks.
 */
public final class Files2 {

	/**
	 * Prefix of the directories made by {@link #createTempDir()}.
	 */
	private static final String TEMP_DIR_PREFIX = "drasator";

	private Files2() {
		throw new AssertionError();
	}

	/**
	 * The system's directory for temporary files.
	 */
	public static Path tmpDir() {
		return Paths.get(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Makes a new, empty directory in the system's directory for temporary files.
	 */
	public static Path createTempDir() throws IOException {
		return Files.createTempDirectory(tmpDir(), TEMP_DIR_PREFIX);
	}

	/**
	 * Makes the directory and its missing parents; an existing directory is left as it is.
	 *
	 * @throws IOException if the path exists and is not a directory, or cannot be made
	 */
	public static void createDirectory(File theDirectory) throws IOException {
		createDirectory(theDirectory.toPath());
	}

	public static void createDirectory(Path theDirectory) throws IOException {
		if (Files.exists(theDirectory) && !Files.isDirectory(theDirectory)) {
			throw new IOException("Not a directory: " + theDirectory);
		}
		Files.createDirectories(theDirectory);
	}

	/**
	 * Deletes a file, or a directory with all it holds; a missing path is no error.
	 */
	public static void deleteRecursively(File theFile) throws IOException {
		deleteRecursively(theFile.toPath());
	}

	public static void deleteRecursively(Path thePath) throws IOException {
		if (!Files.exists(thePath, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		if (Files.isDirectory(thePath, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			deleteDirectoryContents(thePath);
		}
		Files.deleteIfExists(thePath);
	}

	/**
	 * Deletes all that a directory holds, keeping the directory; a missing directory is no error.
	 */
	public static void deleteDirectoryContents(File theDirectory) throws IOException {
		deleteDirectoryContents(theDirectory.toPath());
	}

	public static void deleteDirectoryContents(Path theDirectory) throws IOException {
		if (!Files.isDirectory(theDirectory)) {
			return;
		}
		Files.walkFileTree(theDirectory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path theFile, BasicFileAttributes theAttrs) throws IOException {
				Files.deleteIfExists(theFile);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path theFile, IOException theException) throws IOException {
				if (theException instanceof NoSuchFileException) {
					return FileVisitResult.CONTINUE;
				}
				throw theException;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path theDir, IOException theException) throws IOException {
				if (theException != null) {
					throw theException;
				}
				if (!theDir.equals(theDirectory)) {
					Files.deleteIfExists(theDir);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Whether the directory holds nothing.
	 */
	public static boolean isDirectoryEmpty(Path theDirectory) throws IOException {
		try (DirectoryStream<Path> aStream = Files.newDirectoryStream(theDirectory)) {
			return !aStream.iterator().hasNext();
		}
	}

	/**
	 * The entries of a directory that the filter accepts, in name order; none for a missing directory.
	 */
	public static List<File> listFiles(File theDirectory, FileFilter theFilter) {
		File[] aFiles = theDirectory.listFiles(theFilter);
		if (aFiles == null) {
			return Collections.emptyList();
		}
		Arrays.sort(aFiles);
		return Arrays.asList(aFiles);
	}

	public static List<Path> listFiles(Path theDirectory, DirectoryStream.Filter<Path> theFilter) throws IOException {
		if (!Files.isDirectory(theDirectory)) {
			return Collections.emptyList();
		}
		List<Path> aFiles = new ArrayList<>();
		try (DirectoryStream<Path> aStream = Files.newDirectoryStream(theDirectory, theFilter)) {
			aStream.forEach(aFiles::add);
		}
		Collections.sort(aFiles);
		return aFiles;
	}

	/**
	 * The files, not directories, below a directory at any depth that the filter accepts.
	 */
	public static List<File> listFilesRecursively(File theDirectory, FileFilter theFilter) {
		List<File> aResult = new ArrayList<>();
		File[] aFiles = theDirectory.listFiles();
		if (aFiles == null) {
			return aResult;
		}
		Arrays.sort(aFiles);
		for (File aFile : aFiles) {
			if (aFile.isDirectory()) {
				aResult.addAll(listFilesRecursively(aFile, theFilter));
			}
			else if (theFilter.accept(aFile)) {
				aResult.add(aFile);
			}
		}
		return aResult;
	}

	public static List<Path> listFilesRecursively(Path theDirectory, DirectoryStream.Filter<Path> theFilter) throws IOException {
		if (!Files.isDirectory(theDirectory)) {
			return Collections.emptyList();
		}
		final List<Path> aResult = new ArrayList<>();
		try (Stream<Path> aStream = Files.walk(theDirectory)) {
			for (Path aPath : (Iterable<Path>) aStream.filter(Files::isRegularFile).sorted()::iterator) {
				if (theFilter.accept(aPath)) {
					aResult.add(aPath);
				}
			}
		}
		return aResult;
	}

	/**
	 * Copies a directory with all it holds to a destination, which is made if missing; files already
	 * there are replaced.
	 */
	public static void copyDirectory(File theSource, File theDestination) throws IOException {
		copyDirectory(theSource.toPath(), theDestination.toPath());
	}

	public static void copyDirectory(Path theSource, Path theDestination) throws IOException {
		Files.walkFileTree(theSource, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path theDir, BasicFileAttributes theAttrs) throws IOException {
				Files.createDirectories(theDestination.resolve(theSource.relativize(theDir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path theFile, BasicFileAttributes theAttrs) throws IOException {
				Files.copy(theFile, theDestination.resolve(theSource.relativize(theFile)), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Moves a directory to a destination that must not exist; a rename where the file system allows it,
	 * else a copy and delete.
	 */
	public static void moveDirectory(File theSource, File theDestination) throws IOException {
		moveDirectory(theSource.toPath(), theDestination.toPath());
	}

	public static void moveDirectory(Path theSource, Path theDestination) throws IOException {
		if (Files.exists(theDestination)) {
			throw new IOException("Destination already exists: " + theDestination);
		}
		try {
			Files.move(theSource, theDestination, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			copyDirectory(theSource, theDestination);
			deleteRecursively(theSource);
		}
	}

	/**
	 * Moves a file, replacing the destination, and forces the move to disk: the moved file and the
	 * directories of both names are synced.
	 */
	public static void movePersistently(Path theSource, Path theDestination) throws IOException {
		try {
			Files.move(theSource, theDestination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (java.nio.file.AtomicMoveNotSupportedException e) {
			Files.move(theSource, theDestination, StandardCopyOption.REPLACE_EXISTING);
		}
		persist(theDestination, false);
		persist(theDestination.toAbsolutePath().getParent(), false);
		Path aSourceDir = theSource.toAbsolutePath().getParent();
		if (aSourceDir != null && !aSourceDir.equals(theDestination.toAbsolutePath().getParent())) {
			persist(aSourceDir, false);
		}
	}

	/**
	 * Forces a file, or a directory's entries, to disk; with {@code theRecursive}, also all a directory
	 * holds.
	 */
	public static void persist(Path thePath, boolean theRecursive) throws IOException {
		if (thePath == null || !Files.exists(thePath)) {
			return;
		}
		if (Files.isDirectory(thePath)) {
			if (theRecursive) {
				try (DirectoryStream<Path> aStream = Files.newDirectoryStream(thePath)) {
					for (Path aChild : aStream) {
						persist(aChild, true);
					}
				}
			}
			try (FileChannel aChannel = FileChannel.open(thePath, StandardOpenOption.READ)) {
				aChannel.force(true);
			}
			catch (IOException e) {
				// some platforms cannot open a directory for syncing; its entries are synced with the files
			}
		}
		else {
			try (FileChannel aChannel = FileChannel.open(thePath, StandardOpenOption.WRITE)) {
				aChannel.force(true);
			}
		}
	}

	/**
	 * Moves a file out of the way, to its name with the next free number added ({@code x.log} to
	 * {@code x.log.1}, {@code x.log.2}, ...).
	 *
	 * @return the name it was moved to, or null if there was no such file
	 */
	public static File rotate(File theFile) throws IOException {
		Path aTarget = rotate(theFile.toPath());
		return aTarget == null ? null : aTarget.toFile();
	}

	public static Path rotate(Path theFile) throws IOException {
		if (!Files.exists(theFile)) {
			return null;
		}
		Path aTarget = nextRotatedName(theFile);
		Files.move(theFile, aTarget);
		return aTarget;
	}

	/**
	 * Moves a file to another name; an existing file of that name is rotated first.
	 */
	public static void rotate(File theFile, File theRotated) throws IOException {
		rotate(theFile, theRotated, true);
	}

	/**
	 * Moves a file to another name; an existing file of that name is rotated first if
	 * {@code theKeepBackups}, else replaced.
	 */
	public static void rotate(File theFile, File theRotated, boolean theKeepBackups) throws IOException {
		if (theKeepBackups) {
			rotate(theRotated);
		}
		Files.move(theFile.toPath(), theRotated.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void rotate(Path theFile, Path theRotated) throws IOException {
		rotate(theFile, theRotated, true);
	}

	public static void rotate(Path theFile, Path theRotated, boolean theKeepBackups) throws IOException {
		rotate(theFile.toFile(), theRotated.toFile(), theKeepBackups);
	}

	private static Path nextRotatedName(Path theFile) {
		Path aTarget;
		int i = 1;
		do {
			aTarget = theFile.resolveSibling(theFile.getFileName() + "." + i++);
		}
		while (Files.exists(aTarget));
		return aTarget;
	}

	/**
	 * The whole content of a file as text.
	 */
	public static String toString(Path thePath, Charset theCharset) throws IOException {
		return new String(Files.readAllBytes(thePath), theCharset);
	}

	public static String toString(File theFile, Charset theCharset) throws IOException {
		return toString(theFile.toPath(), theCharset);
	}

	/**
	 * The whole content of a UTF-8 file.
	 */
	public static String toString(Path thePath) throws IOException {
		return toString(thePath, StandardCharsets.UTF_8);
	}

	/**
	 * Writes text to a file in UTF-8, replacing what it held.
	 */
	public static void writeString(Path thePath, String theContent) throws IOException {
		Files.write(thePath, theContent.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads a properties file.
	 */
	public static Properties loadProperties(Path thePath) throws IOException {
		return loadProperties(new Properties(), thePath);
	}

	public static Properties loadProperties(File theFile) throws IOException {
		return loadProperties(theFile.toPath());
	}

	/**
	 * Reads a properties file into the given properties.
	 *
	 * @return the given properties
	 */
	public static Properties loadProperties(Properties theProperties, Path thePath) throws IOException {
		try (InputStream aInput = Files.newInputStream(thePath)) {
			theProperties.load(aInput);
		}
		return theProperties;
	}
}
