/*
 * Wraps an existing Repository. The constructor initializes it and sets mIsConnected only on
 * success; a failure is rethrown unchecked, so no half-built handler is returned.
 */
package com.selrobex.annex.repository;

import com.google.common.base.Throwables;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;

public class BaseRepositoryHandler extends AbstractRepositoryHandler {

    public BaseRepositoryHandler(Repository theRepository){
        mIsConnected = false;
        try{
            mRepo = theRepository;
            mRepo.initialize();
            mIsConnected = true;
        } catch (RepositoryException e) {
            throw Throwables.propagate(e);
        }
    }

}
