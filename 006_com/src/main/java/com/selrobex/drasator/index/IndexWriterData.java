package com.selrobex.drasator.index;

public interface IndexWriterData extends Iterable<Quad>{

    /**
     * True when these quads are to be added to the index, false when they are to be removed.
     */
    boolean isAddition();

    /**
     * Add a single element to the collection.
     * 
     * @param theElement the element to add
     */
    void add(Quad theElement) throws IndexException;

    IndexedCollection<Quad> asCollection();

    /**
     * Returns whether this buffer is full.
     */
    boolean isFull();
    
    /**
     * Reset the data, discarding its contents.
     */
    void reset();

    long size();

}
