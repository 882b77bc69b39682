package com.selrobex.common.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Facts about the operating system process.
 */
public final class OSUtil {

	private OSUtil() {
		throw new AssertionError();
	}

	/**
	 * Memory of the process as the operating system sees it, in bytes; -1 where not known
	 */
	public static final class NativeMemory {
		/**
		 * The resident set size: memory of the process held in RAM
		 */
		public final long mResidentMem;

		/**
		 * The virtual memory size of the process
		 */
		public final long mVirtualMem;

		NativeMemory(final long theResidentMem, final long theVirtualMem) {
			mResidentMem = theResidentMem;
			mVirtualMem = theVirtualMem;
		}

		@Override
		public String toString() {
			return "RSS: " + Memory.readable(mResidentMem) + ", virtual: " + Memory.readable(mVirtualMem);
		}
	}

	/**
	 * The id of this process, or -1 if not known
	 */
	public static long getPID() {
		try {
			return ProcessHandle.current().pid();
		}
		catch (UnsupportedOperationException e) {
			return -1;
		}
	}

	/**
	 * The memory of this process, read from {@code /proc/self/status} (Linux); -1 values elsewhere
	 */
	public static NativeMemory getNativeMemory() {
		long aResident = -1, aVirtual = -1;
		final Path aStatus = Paths.get("/proc/self/status");
		if (Files.isReadable(aStatus)) {
			try {
				for (String aLine : Files.readAllLines(aStatus, StandardCharsets.US_ASCII)) {
					if (aLine.startsWith("VmRSS:")) {
						aResident = kiloBytes(aLine);
					}
					else if (aLine.startsWith("VmSize:")) {
						aVirtual = kiloBytes(aLine);
					}
				}
			}
			catch (IOException | NumberFormatException e) {
				// left unknown
			}
		}
		return new NativeMemory(aResident, aVirtual);
	}

	private static long kiloBytes(final String theLine) {
		final String[] aParts = theLine.trim().split("\\s+");
		return Long.parseLong(aParts[1]) * 1024;
	}
}
