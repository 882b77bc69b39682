package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Command (name = "zkstop", description = "Stops the ZooKeeper process (or processes). Note that this " +
                                         " command issues a SIGTERM signal to all ZooKeeper processes running on the " +
                                         "local machine.")
public final class ZkStop extends AbstractDrasatorCommand<Void> {

    // Carries the kill command's exit status from the script. 0 means success, and 1 reports
    // failure. Without it, the command stops the ZooKeeper processes itself.
    @Option(name = "--is-successful", description = "Hidden flag passed by the bash script to determine whether ZK " +
                                                    "was successfully killed.",
            hidden = true)
    public Integer mIsSuccessful = null;

    @Override
    public Void call() throws Exception {
        if (mIsSuccessful == null) {
            final File aHome = new File(System.getProperty("drasator.home", "."));
            final Boolean aStopped = stop(aHome, "zookeeper.");
            if (aStopped == null) {
                System.out.println("No ZooKeeper process started by 'cluster zkstart' in " + aHome + " is running.");
                return null;
            }
            mIsSuccessful = aStopped ? 0 : 1;
        }

        // Only an exact 0 counts as success. Any other value prints the kill -9 advice.
        if (mIsSuccessful == 0) {
            System.out.println("ZooKeeper was shut down successfully.");
        }
        else {
            System.out.println("ZooKeeper was not shut down successfully. Please try to shut down using \"kill -9 " +
                               "$PID\".");
        }
        return null;
    }

    /**
     * The file where 'cluster zkstart' keeps the id of its process while its ZooKeeper server runs.
     */
    static File pidFile(final File theHome, final long theServerId) {
        return new File(theHome, "zookeeper." + theServerId + ".pid");
    }

    /**
     * A process as its pid file keeps it: its id and start time.
     */
    static String describe(final ProcessHandle theProcess) {
        return theProcess.pid() + " " + theProcess.info().startInstant().map(Instant::toEpochMilli).orElse(0L);
    }

    /**
     * Sends SIGTERM to each process of 'cluster zkstart' (or 'proxystart') that a pid file in the home names (with the
     * prefix given) and waits for it to end: null when none runs (a stale pid file is removed), whether all ended otherwise.
     */
    static Boolean stop(final File theHome, final String thePrefix) throws Exception {
        final File[] aPidFiles = theHome.listFiles((theDir, theName) -> theName.startsWith(thePrefix) && theName.endsWith(".pid"));
        Boolean aStopped = null;
        for (File aPidFile : aPidFiles == null ? new File[0] : aPidFiles) {
            final String aRecord = new String(Files.readAllBytes(aPidFile.toPath()), StandardCharsets.US_ASCII).trim();
            // only the live process that wrote the file (same id and start time): the id of one that died may have
            // been given to another
            final Optional<ProcessHandle> aProcess = ProcessHandle.of(Long.parseLong(aRecord.split(" ")[0]))
                                                                  .filter(ProcessHandle::isAlive)
                                                                  .filter(p -> describe(p).equals(aRecord));
            if (!aProcess.isPresent()) {
                aPidFile.delete();
                continue;
            }

            aProcess.get().destroy();
            try {
                aProcess.get().onExit().get(30, TimeUnit.SECONDS);
                aStopped = aStopped == null || aStopped;
            }
            catch (TimeoutException e) {
                aStopped = false;
            }
        }
        return aStopped;
    }
}
