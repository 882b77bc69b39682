package com.selrobex.drasator.gremlin.io;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

/**
 * <p>
 * Interface which codifies methods to load files of particular formats to create graph-based databases.  Follows builder pattern so that 
 * fluent expressions may be used.
 * </p>
 */
public interface DrasatorGraphLoader 
{
   /**
    * Turn on parser relaxation, meaning don't use strict parsing.
    */
   public DrasatorGraphLoader relaxed();
   
   /**
    * Configure the database to use disk indexing. Default is <code>disk</code>.
    */
   public DrasatorGraphLoader disk();

   /**
    * Configure the database to use memory indexing. Default is <code>disk</code>.
    */
   public DrasatorGraphLoader memory();
   
   /**
    * The user name and password to use in creating the database. 
    */
   public DrasatorGraphLoader credentials(String theUserName, String thePassword);
   
   /**
    * Perform the loading operation with the files specified by <code>files</code>.  This method will throw an <code>IOException</code> if there
    * is a problem in creating the database.
    */
   public void load(Path... files) throws IOException;
   
   /**
    * Specify the print stream (e.g. System.out) to emit progress reports during the index generation process.  Default is a print stream
    * which discards its output.
    */
   public DrasatorGraphLoader reporter(PrintStream theStream);
}
