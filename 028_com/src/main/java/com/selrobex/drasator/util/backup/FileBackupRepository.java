/*
 * Resolves database backups kept on the local filesystem: each subdirectory of the root directory
 * names one database, and each database directory holds backup entries named by date. The
 * constructor checks the root once. databases() lists the root's immediate subdirectories.
 * getDbBackup(String) scans one database directory, keeps the entry whose name parses to the
 * latest date, and hands it to Backups.fromDirectory. Entry names are tried first with the pattern
 * "yyyy-MM-dd.H" and then with "yyyy-MM-dd".
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.drasator.DrasatorException;
import com.google.common.io.MoreFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBackupRepository implements BackupRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileBackupRepository.class);

	private final File mDirectory;

	/**
	 * The root is checked only here; if it disappears later, databases() fails with a
	 * DrasatorException wrapping the IOException.
	 */
	public FileBackupRepository(File theDirectory) {
		if (!theDirectory.exists()) {
			throw new DrasatorException("The directory does not exist");
		}
		if (!theDirectory.isDirectory()) {
			throw new DrasatorException("The path to the repository is not a directory");
		}
		mDirectory = theDirectory;
	}

	@Override
	public Collection<String> databases() {
		final List<Path> aList;
		try {
			aList = MoreFiles.listFiles(mDirectory.toPath());
		} catch (IOException theE) {
			throw new DrasatorException(theE);
		}
		final List<String> aDbNames = new ArrayList<>(aList.size());
		// Plain files in the root are skipped, so only subdirectories are reported as database
		// names.
		for (final Path aF : aList) {
			if (Files.isDirectory(aF)) {
				aDbNames.add(aF.getFileName().toString());
			}
		}
		return aDbNames;
	}

	@Override
	public Backup getDbBackup(String theDbName) throws IOException {
		// theDbName is resolved as a child of the root, and that child must be a directory before
		// any listing starts.
		final Path aDbDir = new File(mDirectory, theDbName).toPath();
		if (!Files.isDirectory(aDbDir)) {
			throw new DrasatorException("The backup location is not properly formatted.");
		}

		Path aLatest = null;
		Date aLatestDate = null;
		try (Stream<Path> files = Files.list(aDbDir)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// A new formatter is built for each entry, so no parse state carries over from one
				// name to the next.
				final SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd.H");
				Date aDate = null;
				try {
					aDate = aFormat.parse(f.getFileName().toString());
				} catch (ParseException pEx) {
					// A name without the ".H" hour part fails the first pattern and is retried
					// here; it parses to midnight, the same instant as hour 0 of that day.
					final SimpleDateFormat aShortFormat = new SimpleDateFormat("yyyy-MM-dd");
					try {
						aDate = aShortFormat.parse(f.getFileName().toString());
					} catch (ParseException pFinalEx) {
						// Names that match neither pattern are logged and skipped rather than
						// failing the lookup.
						LOGGER.warn("There is a malformed backup subdirectory {}", f);
					}
				}
				if (aDate != null) {
					// Because the comparison is <=, an entry whose date equals the current best
					// replaces it, so among equal dates the one listed last wins.
					if (aLatestDate == null || (aLatestDate.getTime() <= aDate.getTime())) {
						aLatestDate = aDate;
						aLatest = f;
					}
				}
			}
		} catch (FileNotFoundException aNotFoundEx) {
			throw new DrasatorException(String.format("File back up directory not found: %s", theDbName));
		}
		// Reached when the directory is empty or when no entry name parses as a date.
		if (aLatest == null) {
			throw new DrasatorException("The backup repository is not properly formatted");
		}
		return Backups.fromDirectory(aLatest.toFile());
	}

}
