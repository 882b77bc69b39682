package com.selrobex.drasator.virtual;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.inject.Provider;
import com.drasator.stark.IRI;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.shiro.SecurityUtils;

/**
 * Class which creates a temporary virtual graph for importing rows as RDF into a database.
 * <p/>
 * The current user is granted read access to the temporary virtual graph only for the duration
 * of the import; the virtual graph is removed afterwards.
 */
public class VirtualGraphImportDb {

   private static final int TIME_OUT_MILLIS = 10000;
   private Provider<Kernel> mKernelProvider;
   private Consumer<Runnable> mRunner;
   private VirtualGraphRegistry mRegistry;

   public VirtualGraphImportDb(final Provider<Kernel> theKernelProvider, final Consumer<Runnable> theRunner, final VirtualGraphRegistry theRegistry) {
      mKernelProvider = theKernelProvider;
      mRunner = theRunner;
      mRegistry = theRegistry;
   }

   /**
    * Import the data exposed by the given database properties and mappings into the database.
    */
   public void importDb(final String aDatabaseName, @Nullable final String theDataSourceName, final String databaseProperties, final String mappings, final String namedGraph, final boolean replace) {

      // A random UUID name keeps the temporary graph from clashing with user graphs and with other
      // imports running at the same time.
      String vgName = UUID.randomUUID().toString();

      // create a temporary virtual graph
      createVg(aDatabaseName, theDataSourceName, databaseProperties, mappings, vgName);

      // The try starts only after createVg succeeds. Removal in finally runs as superuser, so it
      // does not depend on the caller's rights.
      try {
         // 'graph to graph' copy requires read access to the virtual graph's named graph.
         // Grant permission temporarily.
         copyOrAddVg(aDatabaseName, namedGraph, replace, vgName);
      }
      finally {
         // remove the virtual graph
         ShiroUtils.createSuperUser(mKernelProvider.get()
                                                   .getSecurityManager())
                   .execute(() -> mRegistry.removeGraph(vgName));
      }
   }

   protected void createVg(final String aDatabaseName, final @Nullable String theDataSourceName, final String aDatabaseProperties, final String aMappings, final String aTempVgName) {
      // create a virtual graph
      if (theDataSourceName == null) {
         mRunner.accept(() -> mRegistry.addGraph(aTempVgName, aDatabaseName, aDatabaseProperties, aMappings, false));
      }
      else {
         mRunner.accept(() -> mRegistry.addGraph(aTempVgName, theDataSourceName, aDatabaseName, aDatabaseProperties, aMappings, false));
      }

      IRI vgIri = VirtualGraph.term(aTempVgName);
      // ensure the new VGs is online
      long stopTime = System.currentTimeMillis() + TIME_OUT_MILLIS;
      long delay = 10L;
      // Lambdas can only capture effectively final locals, so the result is held in a mutable
      // holder.
      MutableBoolean vgAdded = new MutableBoolean(false);
      while(vgAdded.isFalse() && System.currentTimeMillis() < stopTime) {
         mRunner.accept(() -> vgAdded.setValue(mRegistry.contains(vgIri)));
         // The sleep runs after every check, including the one that finds the graph.
         sleep(delay);
         delay *= 2;
      }

      if (vgAdded.isFalse()) {
         throw new DrasatorException("Unable to create virtual graph for importing into " + aDatabaseName);
      }
   }

   private void copyOrAddVg(final String aDatabaseName, final String aNamedGraph, final boolean replace, final String aVg) {
      // COPY replaces the target graph's contents, while ADD keeps them. Both IRIs go inside
      // <...>, which is why the named graph is checked first.
      copyOrAddVg(aDatabaseName, aVg, String.format("%s <%s> TO <%s>", replace ? "COPY" : "ADD", VirtualGraph.term(aVg), checkIriRef(aNamedGraph)));
   }

   /**
    * Runs the update (a COPY or ADD from the virtual graph) with a read permission on the virtual graph granted for
    * its duration.
    */
   protected void copyOrAddVg(final String aDatabaseName, final String aVg, final String updateVgToNamedGraph) {

      String vgIri = VirtualGraph.term(aVg).toString();

      // add the vg permission
      Permission vgPerm = Permissions.create(ShiroUtils.getAuthenticatedUsername(), ActionType.READ, CoreResourceType.NAMED_GRAPH, aDatabaseName, vgIri);
      // The grant runs as superuser because the importing user may not be allowed to grant
      // permissions. It covers only READ on the temporary graph's named graph in this database.
      ShiroUtils.createSuperUser(mKernelProvider.get()
                                                .getSecurityManager())
                .execute(() -> mKernelProvider.get()
                                              .getPermissionManager()
                                              .addUserPerm(vgPerm));
      try
      {
         mRunner.accept(() -> executeUpdate(aDatabaseName, updateVgToNamedGraph));
      }
      finally
      {
         // Revoked in finally so the temporary read access never outlives the copy, even when the
         // update fails.
         ShiroUtils.createSuperUser(mKernelProvider.get()
                                                   .getSecurityManager())
                   .execute(() -> mKernelProvider.get().getPermissionManager().deleteUserPerm(vgPerm));
      }
   }

   /**
    * Rejects control characters, space and the characters <>"{}|^`\ so the value can sit inside
    * <...> in the update text. An empty string passes.
    */
   private static String checkIriRef(final String theIri) {
      for (int i = 0; i < theIri.length(); i++) {
         char c = theIri.charAt(i);
         if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
            throw new DrasatorException("Invalid named graph IRI: " + theIri);
         }
      }
      return theIri;
   }

   private void executeUpdate(final String aDatabase, final String aQuery) {
      // Runs under the calling user's subject, which holds the temporary read permission on the
      // virtual graph.
      ShiroUtils.executeAs(ShiroUtils.withoutLogout(SecurityUtils.getSubject()), () -> {
         try (DatabaseConnection aConnection = mKernelProvider.get().getConnection(aDatabase, null, false, true)) {
            aConnection.begin();
            try {
               aConnection.update(aQuery, "tag:drasator:api:").execute();
               aConnection.commit();
            }
            catch (RuntimeException e) {
               // Rolls back on any runtime failure, then rethrows so the caller still sees the
               // error.
               aConnection.rollback();
               throw e;
            }
         }
      });
   }

   private void sleep(final long delay) {
      try {
         Thread.sleep(delay);
      }
      catch (InterruptedException e) {
         // Restores the interrupt flag and rethrows unchecked, which ends the polling loop.
         Thread.currentThread().interrupt();
         throw new RuntimeException("Interrupted", e);
      }
   }
}
