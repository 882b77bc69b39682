/*
 * Reads a transaction log file into a log built in lax mode and prints a summary, then each master
 * transaction with its branches and recorded changes, to the given stream. print builds the log
 * first and reads the file header separately afterwards. main runs print over each argument path
 * and exits with status 1 when no file was printed.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.common.base.Dates;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * <p>Quickly print the contents of a log file to the console</p>
 */
public final class PrintLog {

    public static void print(final File theLog,
                             final PrintStream theOut) throws IOException, InconsistentLogException {

        // The lax builder is also the handler that DiskTxLogs.read feeds records into, so it must
        // exist before reading and is built only after reading stops.
        Log.Builder aBuilder = DefaultLogicalLog.builder().lax();

        Log aLog;
        try {
            DiskTxLogs.read(theLog.toPath(), aBuilder);
            aLog = aBuilder.build();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("There was an error while reading the log file, likely it is malformed/corrupted.  " +
                               "Attempting an incomplete build to recover partial log information.  " +
                               "Log build errors will be printed to the console.");

            aLog = aBuilder.build();
        }

        try {
            // The header comes straight from the file rather than from the builder; if this or any
            // printing throws, the finally block still closes the log.
            LogHeader aHeader = DiskTxLogs.getHeader(theLog);

            theOut.println(Strings.repeat("-", 25));

            // Counting consumes one iterator, the recoverable count walks the log again, and the
            // loop below walks it a third time, so the log must be iterable more than once.
            int size = Iterators.size(aLog.iterator());
            theOut.println("File:                     " + theLog);
            theOut.println("Format:                   " + aHeader.getFormat());
            theOut.println("Version:                  " + aHeader.getVersion());
            theOut.println("Total Transactions:       " + size);
            theOut.println("Recoverable Transactions: " + Iterables.size(Logs.getRecoverableTransactions(aLog)));

            theOut.println(Strings.repeat("-", 25));

            for (Log.MasterTx aTx : aLog) {
                theOut.println("UUID:               " + aTx.getId());
                theOut.println("Id:                 " + aTx.getTxId());
                theOut.println("Time:               " + Dates.datetime(new Date(aTx.getTime())));
                theOut.println("Complete:           " + aTx.isComplete());
                theOut.println("Recoverable:        " + aTx.isRecoverable());
                theOut.println("Prepare Initiated:  " + aTx.isPrepareInitiated());
                theOut.println("Prepared:           " + aTx.isPrepared());
                theOut.println("Commit Initiated:   " + aTx.isCommitInitiated());
                theOut.println("Committed:          " + aTx.isCommitted());
                theOut.println("Rollback Initiated: " + aTx.isRollbackInitiated());
                theOut.println("Rolled back:        " + aTx.isRolledBack());

                theOut.println("Branches:");

                for (Long aId : aTx.getBranches()) {
                    // Branch ids from getBranches are resolved through the long-id get of the same
                    // log, which holds branch transactions as well as masters.
                    Log.BranchTx aBranchTx = aLog.<Log.BranchTx>get(aId).get();

                    theOut.println("\tBranch Id:   " + aId);
                    // Resource ids are raw bytes and are decoded as UTF-8 only for display.
                    theOut.println("\tResource Id: " + new String(aBranchTx.getResourceId(), Charsets.UTF_8));
                    theOut.println("\tComplete:    " + aBranchTx.isComplete());
                    theOut.println("\tRecoverable: " + aBranchTx.isRecoverable());
                    theOut.println("\tPrepared:    " + aBranchTx.isPrepared());
                    theOut.println("\tCommitted:   " + aBranchTx.isCommitted());
                    theOut.println("\tRolled back: " + aBranchTx.isRolledBack());
                    theOut.println("\tChanges:");
                    // The flag prints the separator between changes but not before the first one,
                    // so three changes produce two separator lines.
                    boolean first = true;
                    for (TransactionData aData : aBranchTx.getChanges()) {
                        if (!first) {
                            theOut.println("---");
                        }
                        first = false;

                        theOut.println("\t\tData Id:     " + aData.getId());
                        theOut.println("\t\tData Format: " + aData.getFormat());
                        theOut.println("\t\tData Desc:   " + aData.getData());
                    }

                    theOut.println();
                }
            }
        } finally {
            // Runs whether printing finishes or throws.
            aLog.close();
        }
    }

    public static void main(String[] theArgs) {

        // With no arguments, nothing is read and the process exits with status 1.
        if (theArgs.length == 0) {
            System.out.println("You must provide an argument which is the location of the log file(s) to read");
            System.exit(1);
        }

        // Stays false unless at least one print call returns normally; with a missing file "a" and
        // a readable log "b", the run ends without the exit-1 call.
        boolean success = false;
        for (String aArg : theArgs) {
            File aFile = new File(aArg);
            if (!aFile.exists()) {
                System.out.println(String.format("Skipping %s, it does not appear to be a valid file.", aArg));
                continue;
            }


            try {
                PrintLog.print(aFile, System.out);
                success = true;
            } catch (IOException e) {
                // The message is followed by the stack trace on the same stream, and the loop
                // moves on to the next argument.
                System.out.println(String.format("There was an error while reading the log file, the exception was: "));
                e.printStackTrace(System.out);
            } catch (InconsistentLogException e) {
                // An inconsistent log skips only this file; the remaining arguments are still
                // processed.
                System.out.println(String.format("Skipping %s, it does not appear to be a valid log file.", aArg));
            }
        }

        if (!success){
            System.exit(1);
        }
    }
}
