package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;
import java.util.Iterator;

/**
 * <p>A cache of indexes</p>
 *
 */
public interface BGPIndexCache {

    /**
     * <p>Index the provided solutions with the provided signature.</p>
     *
     * @param theSignature      the signature of the query
     * @param theSolutions      the solutions
     * @param theSize           the size of the data
     * @param theSort           the sort
     * @return          the index
     * @throws IOException
     * @throws IndexException
     */
    BGPIndex add(Signature theSignature, Iterator<Solution> theSolutions, int theSize, int theSort) throws IOException, IndexException, OperatorException;

    /**
     * <p>Returns the index with the provided identifier.</p>
     *
     * @param theSignature      the signature of the index to return
     * @return          the index for that identifier or {@code null} if none exists
     */
    BGPIndex get(Signature theSignature);

    /**
     * <p>Clears the indexes from memory but doesn't delete the data from disk if there is any.</p>
     * 
     */
    void clear();

    /**
     * <p>The number of indexes in the cache.</p>
     * 
     * @return          the number of indexes
     */
    int size();

    /**
     * <p>Closes the cache cleaning up any resources (e.g. deleting files, etc).</p>
     * 
     * @throws IOException
     */
    void close() throws IOException;
}
