package com.selrobex.common.rdf.rio.parser;

import com.selrobex.common.base.Options;

/**
 * Interface for extended features of a ParserConfig
 * 
 */
public interface ExtendedParserConfig {
    
    /**
     * @return options, if any, associated with the config.
     */
    Options getExtraOptions();
}
