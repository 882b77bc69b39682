/*
 * Dumps one or more on-disk transaction logs as readable text: each file is replayed into a lax
 * logical-log builder, then a summary of header and counts is printed, followed by every master
 * transaction with its branches and their changes. The command-line entry point runs this per
 * argument and sets the exit status from whether any file printed.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.common.base.Dates;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

/**
 * Utility which allows you to print a human readable transaction log form
 */
public final class PrintLog {
    public static void print(final Path theLog,
                            final PrintStream theOut) throws IOException, InconsistentLogException {

        // Lax mode lets the build skip inconsistencies instead of failing, so a partly damaged log
        // can still be shown.
        Log.Builder aBuilder = DefaultLogicalLog.builder().lax();

        Log aLog;

        try {
            DiskTxLogs.read(theLog, aBuilder);

            aLog = aBuilder.build();
        }
        catch (IOException e) {
            e.printStackTrace();

            System.out.println("There was an error while reading the log file, likely it is malformed/corrupted.  Attempting an incomplete build to recover partial log information.  Log build errors will be printed to the console.");

            aLog = aBuilder.build();
        }

        // The header is fetched from the path on its own, apart from the builder.
        LogHeader aHeader = DiskTxLogs.getHeader(theLog);

        theOut.println(Strings.repeat("-", 25));

        // Counting consumes an iterator of its own; the loop below asks the log for a new one.
        int size = Iterators.size(aLog.iterator());

        theOut.println("File:                     " + theLog);
        theOut.println("Format:                   " + aHeader.getFormat());
        theOut.println("Version:                  " + aHeader.getVersion());
        theOut.println("Total Transactions:       " + size);
        theOut.println("Recoverable Transactions: " + Iterables.size(Logs.getRecoverableTransactions(aLog)));

        theOut.println(Strings.repeat("-", 25));

        for (final Log.MasterTx aTx : aLog) {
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

            for (final long aId : aTx.getBranches()) {
                // Branch ids listed by a master are looked up in the same log and cast to
                // BranchTx, so each must resolve there to a branch record.
                final Log.BranchTx aBranchTx = (Log.BranchTx) aLog.get(aId).get();

                theOut.println("\tBranch Id:   " + aId);
                // Resource id bytes are shown as UTF-8 text.
                theOut.println("\tResource Id: " + new String(aBranchTx.getResourceId(), Charsets.UTF_8));
                theOut.println("\tComplete:    " + aBranchTx.isComplete());
                theOut.println("\tRecoverable: " + aBranchTx.isRecoverable());
                theOut.println("\tPrepared:    " + aBranchTx.isPrepared());
                theOut.println("\tCommitted:   " + aBranchTx.isCommitted());
                theOut.println("\tRolled back: " + aBranchTx.isRolledBack());
                theOut.println("\tChanges:");

                // The separator goes between changes only: with three changes, "---" prints twice,
                // before the second and the third.
                boolean first = true;

                for (final TransactionData aData : aBranchTx.getChanges()) {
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

        aLog.close();
    }

    public static void main(final String[] theArgs) {
        // No arguments means nothing to read, so the run ends with status 1.
        if (theArgs.length == 0) {
            System.out.println("You must provide an argument which is the location of the log file(s) to read");
            System.exit(1);
        }

        // Set once any file prints without an exception, so the run succeeds if at least one of
        // several paths is a readable log.
        boolean success = false;

        for (final String aArg : theArgs) {
            Path aFile = Paths.get(aArg);
            if (!Files.exists(aFile)) {
                System.out.println(String.format("Skipping %s, it does not appear to be a valid file.", aArg));
                continue;
            }

            try {
                print(aFile, System.out);
                success = true;
            }
            catch (IOException e) {
                System.out.println("There was an error while reading the log file, the exception was: ");
                e.printStackTrace(System.out);
            }
            catch (InconsistentLogException e) {
                System.out.println(String.format("Skipping %s, it does not appear to be a valid log file.", aArg));
            }

        }

        // Exit 1 only when every argument was missing or failed; for example, two paths with one
        // good one still exit normally.
        if (!success) {
            System.exit(1);
        }
    }
}
