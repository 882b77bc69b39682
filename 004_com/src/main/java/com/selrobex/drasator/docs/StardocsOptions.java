package com.selrobex.drasator.docs;

/**
 * @see com.selrobex.drasator.docs.BitesOptions
 */
@Deprecated
public class StardocsOptions extends BitesOptions {

}
