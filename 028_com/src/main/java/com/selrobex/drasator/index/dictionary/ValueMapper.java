package com.selrobex.drasator.index.dictionary;

import com.drasator.stark.Value;

import java.io.IOException;

/**
 * <p>Represents an interface to a mapping service between Values and longs.</p>
 *
 * <p>Typically, this is used by the {@link com.selrobex.drasator.index.IndexWriter} and {@link
 * com.selrobex.drasator.index.IndexReader} to map a quad into a long array for internal processing of the data. Furthermore, the extended
 * {@link com.selrobex.drasator.index.dictionary.MappingDictionary} interface is used to provide a method to map a long ID back to the
 * original Value.</p>
 *
 * <p>This is likely to be a multi-threaded implementation, and also must provide a method that can persists the dictionary to disk.</p>
 */
public interface ValueMapper {

    /**
     * Add a value to the dictionary and return the index assigned to it.
     *
     * @param theValue The value to add
     * @return  the index assigned to the value. The index will not be negative
     */
    public long add(Value theValue);


    /**
     * Return the index of a value in the dictionary or -1 if the value is not in the dictionary.
     *
     * @param theValue The value to lookup
     * @return  the index assigned to the value or -1 if the value is not in the dictionary
     */
    public long getID(Value theValue);

    /**
     * Return the number of mappings in the dictionary
     * 
     * @return    the number of entries
     */
    public long size();

    /**
     * Persist the dictionary to disk.
     *
     * @throws IOException
     */
    public void persist() throws IOException;
}
