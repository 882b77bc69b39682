/*
 * Lists processes from the connection's process manager as a table on standard output. The -a flag
 * both asks the manager for all processes through the SHOW_ALL option and widens the output: it
 * adds a leading Kernel ID column and a trailing Cancelable column, and it stops skipping
 * unmanaged processes. A count line is printed in every case.
 */
package com.selrobex.drasator.cli.impl;

import com.brsanthu.dataexporter.model.Column;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Progress;
import com.selrobex.common.dataexporter.Columns;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List active processes
 *
 */
@Command(name = "list",
         description = "Lists the processes currently running.")
public final class ProcessList extends SecureDrasatorAdminCommand<Void> {

    /**
     * The two header sets differ only by the leading Kernel ID column. Rows built in performSecure
     * add the kernel ID first only with -a, which keeps values aligned with headers.
     */
    private static final String[] COLS = { "Process ID", "Database", "User", "Type", "Elapsed time", "Status", "Progress" };
    private static final String[] ALL_COLS = { "Kernel ID", "Process ID", "Database", "User", "Type", "Elapsed time", "Status", "Progress" };

    @Option(name = {"-a", "--all"},
            description = "Show all processes, including internal processes and all processes across Drasator cluster.")
    public boolean mShowAll = false;

    @Inject
    ProcessList(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * Renders progress either as "current / max" in verbose mode or as a percentage with one
     * decimal, capped at 100. For example, current 3 of max 8 gives 100*3/8 = 37.5, so "37.5%", or
     * "Indexing (37.5%)" with stage "Indexing". Without progress it shows the stage, or "N/A" when
     * the stage is null or empty. ProcessStatus reuses this method.
     */
    static String formatProgress(Progress p, boolean verbose) {
        String stage = p.stage();
        if (p.hasProgress()) {
            String percent = verbose ?
                String.format("%d / %d", p.current(), p.maxProgress()) :
                String.format("%1.1f", Math.min(100f, 100f * p.current()/p.maxProgress()))
                + "%";
            return Strings.isNullOrEmpty(stage) ? percent : stage + " (" + percent + ")";
        }
        else {
            return Strings.isNullOrEmpty(stage) ? "N/A" : stage;
        }
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        Options opts = Options.of(ProcessManager.SHOW_ALL, mShowAll);
        Collection<ProcessInfo> aProcesses = theConn.getProcessManager().getAllProcesses(opts);
        if (!aProcesses.isEmpty()) {
            // The Cancelable header is appended last only with -a, matching the isManaged value
            // added at the end of each row.
            List<Column> cols = Arrays.stream(mShowAll ? ALL_COLS : COLS).map(Columns::string).collect(Collectors.toList());
            if (mShowAll) {
                cols.add(Columns.string("Cancelable"));
            }
            TextTabularOutput aTable = new TextTabularOutput(System.out, cols);
            DurationFormat aDurationFormat = DurationFormat.LONG;
            for (ProcessInfo aProcess : aProcesses) {
                // Without -a, unmanaged processes are left out of the table.
                if (!mShowAll && !aProcess.isManaged()) {
                    continue;
                }
                // A process without progress gets a zero-valued Progress, so formatProgress always
                // has a value to format.
                Progress p = aProcess.progress().orElse(new Progress.Default(0L, 0L));
                ArrayList<String> list = new ArrayList<>();
                if (mShowAll) {
                    list.add(aProcess.getKernelID());
                }
                list.add(aProcess.getID());
                list.add(aProcess.getDBName());
                list.add(aProcess.getUser());
                list.add(aProcess.getType().toString());
                list.add(aDurationFormat.format(aProcess.getExecutionTime()));
                list.add(aProcess.getProcessStatus().toString());
                list.add(formatProgress(p, mVerbose));
                if (mShowAll) {
                    list.add(aProcess.isManaged() ? "Yes" : "No");
                }
                aTable.addRow(list.toArray());
            }
            aTable.output();
            System.out.println();
        }
        // The count is the size of the collection returned by the manager, so without -a it can
        // include processes skipped from the table.
        System.out.println(get("process.list.size", aProcesses.size()));
    }
}
