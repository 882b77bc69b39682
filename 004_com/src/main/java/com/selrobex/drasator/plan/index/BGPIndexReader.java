/*
 * Declares the contract for loading a basic graph pattern index from a directory.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;

import java.io.IOException;

public interface BGPIndexReader {

    BGPIndex read(Directory theDir) throws IOException;
}
