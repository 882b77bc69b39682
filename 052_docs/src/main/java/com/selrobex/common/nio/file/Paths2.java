package com.selrobex.common.nio.file;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Path utilities that {@link java.nio.file.Files} lacks.
 */
public final class Paths2 {

	private Paths2() {
		throw new AssertionError();
	}

	/**
	 * Deletes all that a directory holds, keeping the directory; a missing directory is no error.
	 * Symbolic links are deleted, not followed.
	 */
	public static void deleteContents(Path theDirectory) throws IOException {
		if (!Files.isDirectory(theDirectory)) {
			return;
		}
		try (DirectoryStream<Path> aStream = Files.newDirectoryStream(theDirectory)) {
			for (Path aEntry : aStream) {
				if (Files.isDirectory(aEntry, LinkOption.NOFOLLOW_LINKS)) {
					deleteContents(aEntry);
				}
				Files.deleteIfExists(aEntry);
			}
		}
	}
}
