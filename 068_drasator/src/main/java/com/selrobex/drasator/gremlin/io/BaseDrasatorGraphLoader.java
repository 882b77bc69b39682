package com.selrobex.drasator.gremlin.io;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Base loader implementation.  Uses a builder-style pattern for configuration.
 */
class BaseDrasatorGraphLoader implements DrasatorGraphLoader 
{
   /**
    * The name of the data base to create
    */
   protected final String mDBName;
   
   /**
    * The Drasator admin connection configuration
    */
   protected final AdminConnectionConfiguration mConnectionConfig;
   
   /**
    * Whether the index type is disk or memory.  Default is to disk.
    */
   protected boolean mIsDisk = true;
   
   /**
    * Where to emit load progress messages.  Default is to ignore messages
    */
   protected PrintStream mProgressOut = new PrintStream(new NullOutputStream());

   /**
    * Whether to do strict parsing.  Default is yes/true.
    */
   protected boolean mStrictParsing = true;
   
   /**
    * Stores the configuration instance itself. DrasatorGraphBulkIo passes one instance to every
    * loader it creates, so credentials() on one loader reach that shared instance.
    */
   BaseDrasatorGraphLoader(AdminConnectionConfiguration theConfig, String theName) {
      mDBName = theName;
      mConnectionConfig = theConfig;
   }

   @Override
   public DrasatorGraphLoader relaxed() {
      mStrictParsing = false;
      return this;
   }
   
   @Override
   public DrasatorGraphLoader disk() {
      mIsDisk = true;
      return this;
   }

   @Override
   public DrasatorGraphLoader memory() {
      mIsDisk = false;
      return this;
   }

   @Override
   public DrasatorGraphLoader credentials(String theUserName, String thePassword) {
      mConnectionConfig.credentials(theUserName, thePassword);
      return this;
   }

   @Override
   public void load(Path... theFiles) throws IOException {
      // Only the database name is checked here. A missing server or bad credentials surface at
      // connect().
      Preconditions.checkArgument(mDBName != null, "Name of the database which will hold the graph data cannot be null");

      // try-with-resources closes the admin connection whether create() succeeds or throws.
      try (AdminConnection aConn = mConnectionConfig.connect()) {
       DatabaseBuilder aBuilder = aConn.newDatabase(mDBName)
                                       .set(IndexOptions.INDEX_TYPE, mIsDisk ? IndexOptions.IndexType.Disk : IndexOptions.IndexType.Memory)
                                      .reporter(mProgressOut);
       // Runs after index type and reporter are set and before create(), so options added by
       // subclasses are in place when the database is built.
       aBuilder = preLoad(aBuilder);
       aBuilder.create(theFiles);
     }
   }

   @Override
   public DrasatorGraphLoader reporter(PrintStream theStream) {
      mProgressOut = theStream;
      return this;
   }
   
   /**
    * Subclass hook. Overrides must call super so the strict parsing flag is still applied.
    */
   protected DatabaseBuilder preLoad(DatabaseBuilder theDatabaseBuilder) {
      theDatabaseBuilder.set(DatabaseOptions.STRICT_PARSING, mStrictParsing);
      return theDatabaseBuilder;
   }
}
