package com.selrobex.tx.api.logging.impl.disk;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal class.
 * Aggregates POSIX/other native calls, used along with NIO and JNA, for features like O_DIRECT and others.
 *
 */
@SuppressWarnings("StaticVariableMayNotBeInitialized")
public class LinuxNativeIoLibrary {

	private static Logger LOGGER = LoggerFactory.getLogger(LinuxNativeIoLibrary.class);

    /*
     * ----------------------------------------- posix consts ----------------------------------------------------------
     */

    public static final int O_RDONLY = 00,
            O_WRONLY = 01,
            O_RDWR = 02,
            O_CREAT = 0100,
            O_TRUNC = 01000,
            O_EXCL = 0200,
            O_DIRECT = 040000,
            S_IRUSR = 0400,
            S_IWUSR = 0200,
            S_IRGRP = 040,
            S_IROTH = 04,
            DEFAULT_OPEN_MODE = S_IRUSR | S_IWUSR | S_IRGRP | S_IROTH,
            E_INVAL = 22,
            SEEK_SET = 0, SEEK_CUR = 1;

    /**
     * Set once in the static block. It is false off Linux, on kernels that checkLinuxVersion
     * rejects, and when registration throws. The native methods below are bound only on the path
     * that sets it true, so callers check isJnaAvailable first.
     */
    private static boolean jnaAvailable;

    /**
     * Holds the exception from the static block, including a NumberFormatException from a numeric
     * version token beyond int range. While it is non-null, every getFsBlockSize call logs it
     * again and returns -1.
     */
    @Nullable
    private static Exception ex;

    static {
        if (Platform.isLinux()) {
            try {
                // Registration happens only after the version check passes, so a rejected kernel
                // never binds the natives.
                if (checkLinuxVersion()) {
                    // initialize JNA in using posix C library
                    Native.register(Platform.C_LIBRARY_NAME);
                    jnaAvailable = true;
                }
                else {
                    // a flag to bypass native access or call to failed native methods
                    jnaAvailable = false;
                }
            }
            catch (Exception e) {
                ex = e;
                jnaAvailable = false;
            }
        }
        else {
            // a flag to bypass native access or call to failed native methods
            jnaAvailable = false;
        }
    }


    /**
     * Utility method to verify kernel version
     */
    private static boolean checkLinuxVersion() {
        // Tokens are split on '.' and '-' and only all-digit ones are kept, in order. For example
        // "5.15.0-91-generic" gives [5, 15, 0, 91] and passes on the first component. "2.4.9"
        // gives [2, 4, 9] and is rejected, while "2.6" is accepted. A missing property or no
        // numeric token means unsupported.
        String osVer = System.getProperty("os.version");

        if (osVer == null) {
            return false;
        }

        List<Integer> verIntComps = new ArrayList<>();

        StringTokenizer tokenizer = new StringTokenizer(osVer, ".-");

        while (tokenizer.hasMoreTokens()) {
            String verComp = tokenizer.nextToken();

            // StringTokenizer never yields empty tokens, so a match here always has digits to
            // parse.
            if (verComp.matches("\\d*")) {
                verIntComps.add(Integer.parseInt(verComp));
            }
        }

        // no numeric components in a string ?!?!
        if (verIntComps.isEmpty()) {
            return false;
        }

        final int verIdx = 0;
        final int majorRevIdx = 1;
        final int minorRevIdx = 2;

        // any third (3.x.x) or greater generation
        if (verIntComps.get(verIdx) > 2) {
            return true;
        }

        if (verIntComps.get(verIdx) == 2) {
            int compsCnt = verIntComps.size();

            // 2.5.x and above is accepted
            if (compsCnt > majorRevIdx && 
                    verIntComps.get(majorRevIdx) > 4) {
                return true;
            }

            // 2.4.10 and above is accepted
            if (compsCnt > minorRevIdx && verIntComps.get(majorRevIdx) == 4 && verIntComps.get(minorRevIdx) >= 10) {
                return true;
            }

            // 2.4.x or less is not supported
            return false;
        }

        // 1.x.x or less
        return false;
    }


    /**
     * Utility method, calculates LCM scaling factor. Used while finding file system block size.
     */
    private static long lcm(long a, long b) {
        // Also reached with a = -1 when pathconf gave nothing. gcf(-1, 4096) is -1, so lcm(-1,
        // 4096) = 4096 and the page size alone decides.
        return a * b / gcf(a, b);
    }


    /**
     * Utility method for LCM calculation
     */
    private static long gcf(long a, long b) {
        // Euclid's algorithm: recursion ends when the remainder reaches zero.
        return b == 0 ? a : gcf(b, a % b);
    }


    /**
     * Returns the alignment for O_DIRECT I/O under storageDir. It returns -1 when native access is
     * unavailable or the result is not a power of two. The value is the LCM of the pathconf
     * alignment, the page size and 512, e.g. alignment 512 with 4096-byte pages gives 4096.
     */
    public  static int getFsBlockSize(String storageDir) {
        // an exception occurred during JNA initialization
        if (ex != null) {
            LOGGER.warn("Failed to initialize O_DIRECT support at current OS: " + ex.getMessage(), ex);

            return -1;
        }

        // not initialized JNA or not available
        if (!jnaAvailable) {
            return -1;
        }

        int fsBlockSize = -1;

        final int _PC_REC_XFER_ALIGN = 17;


        // pathconf returns -1 when the limit is unsupported or on error. fsBlockSize then stays -1
        // going into the LCM below.
        int pcAlign = pathconf(storageDir, _PC_REC_XFER_ALIGN).intValue();

        if (pcAlign > 0) {
            fsBlockSize = pcAlign;
        }

        // OS memory page size
        int pageSize = LinuxNativeIoLibrary.getpagesize();

        // least common multiple as a scaling factor for file block size
        fsBlockSize = (int)LinuxNativeIoLibrary.lcm(fsBlockSize, pageSize);
        fsBlockSize = (int)LinuxNativeIoLibrary.lcm(fsBlockSize, 512);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format(
                    "Page size configuration for storage path [%s]: %d; Linux memory page size: %d; Selected FS block size : %d.",
                    storageDir,
                    pcAlign,
                    pageSize,
                    fsBlockSize));
        }

        // filesystem block size should be power of 2
        if (fsBlockSize > 0 && (fsBlockSize & (fsBlockSize - 1)) == 0) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Selected FS block size : " + fsBlockSize);
            }

            return fsBlockSize;
        }

        LOGGER.warn("File system block size should be a power of two, was found to be " + fsBlockSize +
                " Disabling O_DIRECT support");

        return -1;
    }

    public static boolean isJnaAvailable() {
        return jnaAvailable;
    }


    /**
     * Bound to the C library by Native.register in the static block. If registration did not
     * happen, calling any of these throws UnsatisfiedLinkError.
     */
    public static native int open(String pathname, int flags, int mode);

    public static native int close(int fd);

    public static native NativeLong pwrite(int fd, Pointer buffer, NativeLong size, NativeLong offset);

    public static native NativeLong write(int fd, Pointer buffer, NativeLong size);

    public static native NativeLong pread(int fd, Pointer buffer, NativeLong size, NativeLong offset);

    public static native NativeLong read(int fd, Pointer buffer, NativeLong size);

    public static native int fsync(int fd);

    public static native int fdatasync(int fd);

    public static native int posix_memalign(PointerByReference memptr, NativeLong alignment, NativeLong size);

    public static native void free(Pointer buffer);

    public static native String strerror(int errNo);

    public static native NativeLong pathconf(String path, int name);

    public static native int getpagesize();

    public static native int posix_fadvise(int fd, long offset, long len, int advice);

    public static native int ftruncate(int fd, long length);

    public static native long lseek(int fd, long offset, int whence);
}
