package com.selrobex.drasator.pack.icv;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.pack.replication.RemoteEndpoint;

import java.io.Closeable;

/**
 * <p>
 * A remote endpoint for replicating the constraints in a ConstraintDB
 * </p>
 */
public interface RemoteConstraintDb extends Closeable, RemoteEndpoint {
    /**
     * Removes every constraint on the remote side, whereas addConstraints and removeConstraints
     * below apply only the given change.
     */
    void clearConstraints() throws DrasatorException;
    
    void addConstraints(Iterable<Constraint> theChange) throws DrasatorException;
    
    void removeConstraints(Iterable<Constraint> theChange) throws DrasatorException;
}
