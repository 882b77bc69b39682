/*
 * Callbacks that receive a data source's IRI when it is added, updated or deleted.
 */
package com.selrobex.drasator.virtual;

import com.drasator.stark.IRI;

public interface VirtualGraphEventHandler {

    void DataSourceAdded(IRI theDataSource);

    void DataSourceUpdated(IRI theDataSource);

    void DataSourceDeleted(IRI theDataSource);

}
