package com.selrobex.drasator.index;

/**
 * Changes go through add() and remove() after begin() and end with commit(), or with rollback()
 * after a failure; prepare() makes changes visible to readers.
 */
public interface IndexWriter extends IndexAccessor, ListenableIndex<Quad> {
   /**
    * Returns an {@link IndexUpdater} which will add quads to the underlying index.
    *
    * @return the updater
    */
   IndexUpdater<Quad> add();

   /**
    * Returns an {@link IndexUpdater} which will remove quads from the underlying index.
    *
    * @return the updater
    */
   IndexUpdater<Quad> remove();

   /**
    * Clear all data from the index.
    *
    * @throws IndexException if there is an error deleting data from the index
    */
   void clear() throws IndexException;

   /**
    * Get a new reader to the index.
    *
    * @return an index reader
    */
   IndexReader getReader();

   /**
    * Begins modifying the index.
    *
    * @throws IndexException if there is an error beginning the index
    */
   void begin() throws IndexException;

   /**
    * Ends modifying the index and invoked after the indexers or updates have completed.
    *
    * @throws IndexException if there is an error committing the index
    */
   void commit() throws IndexException;

   /**
    * Ends modifying the indexes and invoked when an exception has occurred while adding data to the index.
    *
    * @throws IndexException if there is an error rolling back the update
    */
   void rollback() throws IndexException;

   /**
    * Called when the index should finish changes to what would be visible to a reader.
    *
    * @throws IndexException if there is an error preparing the index
    */
   public void prepare() throws IndexException;
}
