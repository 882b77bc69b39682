package com.selrobex.drasator.gremlin.io;

import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;

/**
 * <p>
 *    Helper class for creating pre-configured objects to load graph databases at the scale of a Drasator server.
 * </p>
 * 
 * <p>
 *    Instances of this class carry minimal state - the admin connection configuration, either for an embedded server or for a remote 
 *    Drasator server at a given URL, and the name of the database to be created or loaded into. If a user name/password is needed, it 
 *    should be added using the <code>credentials(....)</code> method on the subcomponent tasks requested from this class.
 * </p>
 */
public class DrasatorGraphBulkIo {
   /**
    * The admin connection configuration for the server, either embedded or remote.
    */
   private final AdminConnectionConfiguration mAdminConfig;
   
   /**
    * The database to be created or added to.
    */
   private final String mDBName;
   
   /**
    * Targets a remote server. This one configuration instance is handed to every loader created
    * from this object.
    */
   private DrasatorGraphBulkIo(String theServerURL, String theDBName) {
      mAdminConfig = AdminConnectionConfiguration.toServer(theServerURL);
      mDBName = theDBName;
   }

   /**
    * Targets an embedded server inside this JVM, so no URL is needed.
    */
   private DrasatorGraphBulkIo(String theDBName) {
      mAdminConfig = AdminConnectionConfiguration.toEmbeddedServer();
      mDBName = theDBName;
   }
   
   
   /**
    * Create a new bulk IO object connecting to the Drasator server, specifying that it is at <code>theServerURL</code>, and the database will be 
    * named <code>theDBName</code>.
    * 
    * @param theServerURL the url to the Drasator server.
    * @param theDBName the name of the database to be loaded 
    */
   public static DrasatorGraphBulkIo create(String theServerURL, String theDBName) {
      // Neither argument is validated here. A null database name is rejected only when load() is
      // called.
      return new DrasatorGraphBulkIo(theServerURL, theDBName);
   }
   
   
   /**
    * Helper method to create a new bulk IO object that uses an embedded server. 
    * 
    * @param theDBName the name of the database to be loaded 
    */
   public static DrasatorGraphBulkIo create(String theDBName) {
      return new DrasatorGraphBulkIo(theDBName);
   }
   
   
   /**
    * Helper method to create a GraphSON loading task, pre-configured with the server and db name needed.
    */
   public GraphSONBulkLoader graphson() {
      // Each call returns a new loader with default options: disk index, strict parsing, discarded
      // progress output. The admin configuration is shared rather than per loader.
      return new GraphSONBulkLoader(mAdminConfig, mDBName);
   }
   
   /**
    * Helper method to create a GraphML loading task, pre-configured with the server and db name needed.
    */
   public GraphMLBulkLoader graphml() {
      return new GraphMLBulkLoader(mAdminConfig, mDBName);
   }
   
   /**
    * Helper method to create a Gryo loading task, pre-configured with the server and db name needed. This format 
    * is also known as Kryo.
    */
   public GryoBulkLoader gryo() {
      return new GryoBulkLoader(mAdminConfig, mDBName);
   }
}
