/*
 * Fetches one process by ID and prints its user, database, type, start time, elapsed time and
 * status as labelled lines. Each label is left-aligned in a 12-character field. A progress line is
 * added only when the process reports progress, formatted by ProcessList.formatProgress with the
 * verbose flag.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Progress;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.process.ProcessInfo;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Optional;

/**
 * Get the status of the given process.
 *
 */
@Command(name = "status",
         description = "Displays information about a running process.")
public final class ProcessStatus extends SecureDrasatorAdminCommand<Void> {

    /**
     * Process to get status for.
     */
    @Arguments(title = "processID",
               description = "Process ID.",
               required = true)
    public String mProcessID;

    @Inject
    private ProcessStatus(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        ProcessInfo aInfo = theConn.getProcessManager().getProcess(mProcessID);
        final String FORMAT = "%-12s";

        System.out.format(FORMAT, "User:")
                  .println(aInfo.getUser());
        System.out.format(FORMAT, "Database:")
                  .println(aInfo.getDBName());
        System.out.format(FORMAT, "Type:")
                  .println(aInfo.getType());
        System.out.format(FORMAT, "Started:")
                  .format("%1$tF %1$tr%n", aInfo.getStartTime());
        System.out.format(FORMAT, "Elapsed:")
                  .println(DurationFormat.LONG.format(aInfo.getExecutionTime()));
        System.out.format(FORMAT, "Status:")
                  .println(aInfo.getProcessStatus().toString());

        Optional<Progress> p = aInfo.progress();
        // When progress is absent, the Progress line is omitted entirely rather than shown as
        // "N/A".
        p.ifPresent(theProgress -> System.out.format(FORMAT, "Progress:").println(ProcessList.formatProgress(theProgress, mVerbose)));
    }
}
