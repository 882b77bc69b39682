/*
 * Cancels server processes through the connection's process manager. With -a it gathers the IDs of
 * every managed process the manager reports and ignores any IDs given on the command line;
 * otherwise it uses the given IDs. If this yields no IDs, it throws a CliException before
 * cancelling anything. Each ID is then cancelled in turn, and null, empty or "-1" IDs are reported
 * and skipped.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * Kill (cancel execution) admin process.
 *
 */
@Command(name = "kill",
         description = "Kills the execution of the given process.",
         discussion = "Stops the execution of the process with the given ID. Multiple processes can be killed by providing " +
                      "multiple IDs. The user should have permission to kill the specified process. Superusers can " +
                      "kill any process but ordinary users can only kill the processes they are running.")
public final class ProcessKill extends SecureDrasatorAdminCommand<Void> {

    /**
     * Kill all processes?
     */
    @Option(name = {"-a", "--all"},
            description = "Kill all processes flag. If this flag is set, all running processes the user " +
                          "has permission to kill will be killed.")
    public boolean mIsAll = false;

    /**
     * IDs of the processes to be killed.
     */
    @Arguments(title="processIDs", 
               description="List of process IDs to kill.")
    public List<String> mProcessIDs;


    @Inject
    protected ProcessKill(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        List<String> aProcessIDs = null;
        //if this is a kill all command, figure out which processes are managed first
        ProcessManager aProcessManager = theConn.getProcessManager();
		// Only processes reporting isManaged() are collected, so unmanaged processes are never
		// cancelled by -a.
		if(mIsAll) {
            aProcessIDs = Lists.newArrayList();
            for (ProcessInfo aInfo : aProcessManager.getAllProcesses()) {
                if(aInfo.isManaged()) {
                    aProcessIDs.add(aInfo.getID());
                }
            }
        }
        else { //at least one process id was provided
            if (mProcessIDs != null && !mProcessIDs.isEmpty()) {
                aProcessIDs = mProcessIDs;
            }
        }

        // This covers both -a with no managed processes and a call with no IDs. The message is
        // looked up by key through the inherited get.
        if(aProcessIDs == null || aProcessIDs.isEmpty()) {
            throw new CliException(get("process.kill.no.process"));
        }

        // cancel 
        for(String aProcessID : aProcessIDs) {
            // "-1" is matched after trimming, so " -1 " is also skipped. Whitespace-only IDs are
            // not empty and are passed on to cancelProcess.
            if(aProcessID == null ||
               aProcessID.isEmpty() ||
               "-1".equalsIgnoreCase(aProcessID.trim())) {
                System.out.println("Invalid process ID, ignoring");
            }
            else {
                aProcessManager.cancelProcess(aProcessID);
                // The success line prints after cancelProcess returns. A DrasatorException thrown
                // there stops the loop, and later IDs are not processed.
                System.out.println(get("process.kill.success", aProcessID));
            }
        }
    }
}
