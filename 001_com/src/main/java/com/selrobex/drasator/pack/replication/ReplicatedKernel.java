/*
 * Extends Kernel with cluster operations: this node's membership, a superuser Subject, a
 * callback-driven shutdown of all members, a health check, standby members managed by name, and a
 * cluster diagnostics report written to a file.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.util.Set;

import org.apache.shiro.subject.Subject;

public interface ReplicatedKernel extends Kernel {

    ClusterMember getMyMembership();

    Subject getSuperUser();

    void shutdownAll(Runnable theCallback);

    boolean isHealthy();

    void addStandbyMember(String theMember) throws Exception;

    void removeStandbyMember(String theMember);

    Set<String> listStandbyMembers();

    File generateClusterDiagnosticsReport(final DiagnosticsReport theReport);
}
