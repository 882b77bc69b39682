package com.selrobex.drasator.security.index;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.query.DefaultQueryFactory;

/**
 * <p>
 * Interface implemented by classes that migrate Drasator Index Storage used to persist data
 * used by the Security Manager.
 * </p>
 *
 */
interface SecurityIndexMigrator {

    /**
     * <p>
     * Migrate the indexStorage passed in to this method which stores index based security data from
     * the from version to the to version.
     * </p>
     *
     * @param theIndexConnection the index storage to migrate, must not be <code>null</code>.
     * @param theQueryFactory    a query factory that can be used to execute things in Drasator,
     *                           must not be <code>null</code>
     * @throws DrasatorException if the migration fails
     */
    void migrate(IndexConnection theIndexConnection, DefaultQueryFactory theQueryFactory) throws DrasatorException;

    /**
     * <p>
     * The from version
     * </p>
     *
     * @return the from version
     */
    int getFromVersion();

    /**
     * <p>
     * The to version
     * </p>
     *
     * @return the to version
     */
    int getToVersion();
}
