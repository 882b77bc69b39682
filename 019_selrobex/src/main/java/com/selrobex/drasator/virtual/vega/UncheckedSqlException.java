/*
 * Carries a checked SQLException as the cause of an unchecked exception, copying its message
 * unless another is given.
 */
package com.selrobex.drasator.virtual.vega;

import java.sql.SQLException;

public class UncheckedSqlException extends RuntimeException {
    public UncheckedSqlException(SQLException e) {
        super(e.getMessage(), e);
    }

    public UncheckedSqlException(String message, SQLException e) {
        super(message, e);
    }
}
