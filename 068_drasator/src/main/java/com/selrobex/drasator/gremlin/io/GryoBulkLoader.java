package com.selrobex.drasator.gremlin.io;

import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;

/**
 * <p>
 *    Implementation of bulk loading for the Gryo format.
 * </p>
 */
public final class GryoBulkLoader extends BaseDrasatorGraphLoader 
{ 
   /**
    * Package-private; obtained through DrasatorGraphBulkIo.gryo(). All behaviour comes from the
    * base loader.
    */
   GryoBulkLoader(AdminConnectionConfiguration theConfig, String theName) {
      super(theConfig, theName);
   }
}
