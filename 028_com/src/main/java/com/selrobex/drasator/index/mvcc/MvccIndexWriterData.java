/*
 * Index writer data that can be flagged as carrying contexts and then finished.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriterData;

public interface MvccIndexWriterData extends IndexWriterData {

    void setHasContext(boolean theHasContext);

    void finish() throws IndexException;
}
