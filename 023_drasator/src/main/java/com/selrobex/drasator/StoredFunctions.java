package com.selrobex.drasator;

import java.util.Iterator;

/**
 * Functions stored and looked up by name; mutations and lookups can throw DrasatorException.
 */
public interface StoredFunctions extends Iterable<StoredFunction> {

    public void clear() throws DrasatorException;

    public void add(final StoredFunction pFun) throws DrasatorException;

    public StoredFunction get(final String pName) throws DrasatorException;

    @Override
    public Iterator<StoredFunction> iterator();

    public void remove(final String pFun) throws DrasatorException;
}
