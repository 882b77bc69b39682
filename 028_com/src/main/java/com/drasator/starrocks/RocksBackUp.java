/*
 * Static entry points into native backup and restore. All are static synchronized on one class
 * lock, so at most one of them runs at a time in this JVM.
 */
package com.drasator.starrocks;

import java.util.concurrent.CancellationException;

/**
 *  Static native methods for backing-up RocksDb
 */
public final class RocksBackUp {

    /**
     * The native int result is passed through unchanged. A ProgressException raised during the
     * native call, for example through the progress listener, surfaces as a CancellationException.
     */
    public static synchronized int backUp(final NativeStorageKernel kernel, final String theSourceDrasatorHomeDir,
			final String theSourceDir, final String theTargetDir, final int theKeepLastNumbersBackups, NativeProgressListener progress) {
        try{
            return RocksBackUp.backUp0(kernel.nativeAddress(), theSourceDrasatorHomeDir, theSourceDir, theTargetDir, theKeepLastNumbersBackups, progress);
        }catch (ProgressException e){
            throw new CancellationException("BackupAll was cancelled");
        }
    }

    private static native int backUp0(final long kernelAddress, final String theSourceDrasatorHomeDir,
			final String theSourceDir, final String theTargetDir, final int theKeepLastNumbersBackups, NativeProgressListener progress);

    public static synchronized native void restore(final String theBackupDir, final String theDrasatorHomeDir,
			final String theTargetDir);

    public static synchronized native void restoreFromBackup(final int theBackupNumber, final String theBackupDir,
			final String theDrasatorHomeDir, final String theTargetDir);
}
