/*
 * Declares catalog administration operations on top of AdminConnection: reloading one catalog or
 * the model, reading scheduler and database status, adding, removing and listing labelled
 * credentials, running a job by name, and checking a provider's connection from a set of
 * statements.
 */
package com.selrobex.drasator.catalog;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface CatalogAdminConnection extends AdminConnection {

    public void reloadCatalog(IRI theCatalog);

    public void reloadModel();

    public CatalogStatus getStatus();

    public CatalogDatabaseStatus getDatabaseStatus();

    public String addCredentials(Credentials theCredentials, String theLabel);

    public void removeCredential(UUID theUuid);

    public List<Pair<UUID, String>> listCredentials();

    public void runJob(String theJobName);

    public ConnectionStatus getProviderConnectionStatus(Set<Statement> theProviderInfo);
}
