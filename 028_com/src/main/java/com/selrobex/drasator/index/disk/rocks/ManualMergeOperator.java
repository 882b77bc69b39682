package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.drasator.index.mvcc.TernaryIndexListener;

import java.io.IOException;

public interface ManualMergeOperator<T> {

    /**
     * Uses merge mode 0; other modes must go through the four-argument form.
     */
    default byte[] merge(byte[] oldValue, T newEntity, boolean isDelete) throws IOException {
        return merge(oldValue, newEntity, isDelete, 0);
    }


    byte[] merge(byte[] oldValue, T newEntity, boolean isDelete, int mergeMode) throws IOException;


    /**
     * Get the related listener to use with this merge operator
     *
     * @return the listener
     */
    TernaryIndexListener<T> listener();
}
