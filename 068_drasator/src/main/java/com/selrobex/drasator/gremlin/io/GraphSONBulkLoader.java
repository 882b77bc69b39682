package com.selrobex.drasator.gremlin.io;

import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;

/**
 * <p>
 *    Implementation of bulk loading for the GraphSON format.
 * </p>
 */
public final class GraphSONBulkLoader extends BaseDrasatorGraphLoader 
{ 
   /**
    * Package-private; obtained through DrasatorGraphBulkIo.graphson(). All behaviour comes from the
    * base loader.
    */
   GraphSONBulkLoader(AdminConnectionConfiguration theConfig, String theName) {
      super(theConfig, theName);
   }
}
