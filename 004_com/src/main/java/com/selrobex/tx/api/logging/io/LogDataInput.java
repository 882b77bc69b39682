package com.selrobex.tx.api.logging.io;

import com.selrobex.tx.api.TransactionData;

import java.io.DataInput;
import java.io.IOException;
import com.google.common.base.Optional;

/**
 * The interface for accessing the data in a transaction log
 *
 */
public interface LogDataInput extends DataInput {

	void markDataRef() throws IOException;

    /**
     * A reference may resolve to no data, hence the Optional.
     */
    Optional<TransactionData> getData(long theRef) throws IOException;

}
