/*
 * Loads the native Starrocks library once per JVM and checks that its reported version matches an
 * expected one; it also declares test-only native hooks. loadLibrary tries the candidate names
 * from getLibraryName in order and stops at the first that loads. checkLibraryVersion calls the
 * native getLibVersion, so it relies on a library already being loaded.
 */
package com.drasator.starrocks;

import com.selrobex.common.OS;
import com.selrobex.drasator.DrasatorException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles loading and checking the Starrocks libraries for StarRocks operations
 *
 */
public final class StarrocksUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(StarrocksUtils.class);

	public static final String DEFAULT_STARROCKS_LIBRARY_NAME = "Starrocks";

	/** Special environment variable that directs Drasator to always use the current native library */
	public static final String DEBUG_DEVEL_BUILD = "DRASATOR_DEVEL_DEBUG";

	/** System property to control which library to use **/
	public static final String STARROCKS_LIBRARY_PROPERTY_NAME = "com.drasator.starrocks.library";

	/**
	 * Read and written only inside the synchronized loadLibrary.
	 */
	private static boolean mNativeLoaded = false;

	@VisibleForTesting
	static List<String> getLibraryName() {
		String aName = System.getProperty(STARROCKS_LIBRARY_PROPERTY_NAME);

		if (aName != null) {
			LOGGER.info("Using starrock {} from the System property {}.", aName, STARROCKS_LIBRARY_PROPERTY_NAME);
			return Arrays.asList(aName);
		}
		else if (OS.isLinux()) {
			return Arrays.asList(DEFAULT_STARROCKS_LIBRARY_NAME, "Starrocks-CentOS-7");
		}
		else if (OS.isMac()) {
			return Arrays.asList(DEFAULT_STARROCKS_LIBRARY_NAME, "Starrocks-macOS-ARM");
		}
		else {
			return Arrays.asList(DEFAULT_STARROCKS_LIBRARY_NAME);
		}
	}

	/**
	 * Loads the native library
	 */
	public static synchronized void loadLibrary() {
		// After one success, later calls return immediately without touching System.loadLibrary.
		if (mNativeLoaded) {
			return;
		}
		final List<String> libNameList = getLibraryName();
		// Holds one error per failed candidate; because it is a HashMap, the logging below need
		// not follow the attempt order.
		final Map<String, UnsatisfiedLinkError> errorMap = new HashMap<>();
		for (final String libName : libNameList) {
			LOGGER.debug("Attempting to load the library {}", libName);
			try {
				System.loadLibrary(libName);
				mNativeLoaded = true;
				LOGGER.info("Successfully loaded the native library {}", libName);
				return;
			}
			catch (final UnsatisfiedLinkError linkEx) {
				LOGGER.info("Unable to load native library (native library name = " + libName + ") trying an older version");
				errorMap.put(libName, linkEx);
			}

		}
		LOGGER.error("Failed to load any starrocks library");
		for (final String libName : errorMap.keySet()) {
			LOGGER.error("Failed to load {}", libName, errorMap.get(libName));
			dumpLibraryInformation(libName, errorMap.get(libName));
		}

		// Thrown only after every candidate has failed, and after each failure has been logged
		// with the library paths.
		throw new DrasatorException("Failed to load any starrocks library");
	}

	/**
	 * Get the version of the library and check that it matches the Java version.
	 *
	 * @param theVersion the expected version
	 * @throws IllegalStateException if the versions don't match
	 */
	public static void checkLibraryVersion(final String theVersion) {
		final String nativeLibVersion;
		// An UnsatisfiedLinkError from getLibVersion is reported as a library too old to carry a
		// version.
		try {
			nativeLibVersion = getLibVersion();
		}
		catch (final UnsatisfiedLinkError ule) {
			LOGGER.error("The native library failed to load", ule);
			throw new IllegalStateException("The linked Native Library is too old to be used. It should be <" + theVersion +
			                                ">, but is too old even to have a version");
		}
		if (nativeLibVersion == null) {
			throw new IllegalStateException("Unknown native library version: Should be <" + theVersion + ">");
		}
		// When DRASATOR_DEVEL_DEBUG is set to any value, even an empty one, a version mismatch is
		// accepted; a null version is still rejected above.
		if (System.getenv(DEBUG_DEVEL_BUILD) == null && !nativeLibVersion.equals(theVersion)) {
			throw new IllegalStateException("Native Library version does not match the version set by Java. It should be <" +
			                                theVersion + ">, but is <" + nativeLibVersion + ">. Drasator cannot run in this environment");
		}
		LOGGER.debug("Native and Java library versions match");
	}

	private static void dumpLibraryInformation(final String libraryName, final Throwable error) {
		// Either path prints as "null" in the message when unset.
		final String libraryPath = System.getProperty("java.library.path");
		final String ldLibPath = System.getenv("LD_LIBRARY_PATH");
		final String errorMsg = "Unable to load native library(" + libraryName + "):\n" +
		                        "java.library.path = <" + libraryPath + ">\n" +
		                        "LD_LIBRARY_PATH = {" + ldLibPath + "}";
		LOGGER.error(errorMsg, error);
	}

	// Test only method
	@VisibleForTesting
	public static native void dropIndex(final long theDbAddress, final long theIndexAddress);

	@VisibleForTesting
	public static native void dropIndexFull(final long theDbAddress, final long theIndexAddress);

	@VisibleForTesting
	public static native void mangleIndex(final long theDbAddress, final long theIndexAddress);

	@VisibleForTesting
	public static native void mangleIndexFull(final long theDbAddress, final long theIndexAddress);

	@VisibleForTesting
	public static native void mangleDictionary(final long theDbAddress, final long theIndexAddress);

	@VisibleForTesting
	public static native void initTestEncryptionEnvironment(final String theDirectory);

	@VisibleForTesting
	public static native String testStringToNative(final String theString);

	@VisibleForTesting
	public static native void testExceptionFromNative(final int theCode, final String theMessage)
		throws StarrocksException, ProgressException, NoSuchElementException;

	public static native String getLibVersion();

}
