package com.selrobex.drasator.icv.api;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.icv.ICValidator;

/**
 * <p>A connection to databases for combining Drasator and Drasator-ICV operations</p>
 *
 * <p>For ICV functions, see {@link com.selrobex.drasator.icv.ICValidator}</p>
 */
public interface ICVConnection extends Connection, ICValidator {
}
