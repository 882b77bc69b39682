/*
 * Prints a text report of the catalog's state from a single getStatus call. The report has a table
 * of configured metadata providers, a table of scheduled jobs, and three lines about the job
 * scheduler, each section after a title line.
 */
package com.selrobex.drasator.catalog.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.catalog.CatalogJobStatus;
import com.selrobex.drasator.catalog.CatalogProviderStatus;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 * Catalog CLI status info
 *
 */
@Command(name = "status",
		 description = "Knowledge catalog system status")
public class CatalogStatus extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public CatalogStatus(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws Exception {
		final CatalogAdminConnection catConn = theConn.as(CatalogAdminConnection.class);
		// All three sections are drawn from this one response, and no further server calls are
		// made.
		final com.selrobex.drasator.catalog.CatalogStatus status = catConn.getStatus();
		System.out.println("Drasator Knowledge Catalog");
		System.out.println();
		System.out.println("Metadata Provider Configurations");
		TextTabularOutput aOutput = new TextTabularOutput(System.out, "Name", "Type", "Schedule");
		for (CatalogProviderStatus pStat : status.getProviders()) {
			aOutput.addRow(pStat.getName(), pStat.getType(), pStat.getSchedule());
		}
		aOutput.output();
		System.out.println();
		System.out.println("Scheduled Jobs");
		// A new table is needed because job rows have four columns, where provider rows have
		// three.
		aOutput = new TextTabularOutput(System.out, "Name", "Last Run", "Scheduled", "State");
		for (CatalogJobStatus jobStat : status.getJobs()) {
			aOutput.addRow(jobStat.getName(), jobStat.getPrevRun(), jobStat.getNextRun(), jobStat.getJobState());
		}
		aOutput.output();

		System.out.println();
		System.out.println("Job Scheduler Status");
		// These values are joined into the string as they are, so a null value prints as the text
		// "null".
		System.out.println("Scheduler: " + status.getScheduler());
		System.out.println("Running Since: " + status.getStartTime());
		System.out.println("Execution Threads: " + status.getThreadCount());
	}
}
