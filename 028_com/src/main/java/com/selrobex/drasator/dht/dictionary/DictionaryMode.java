package com.selrobex.drasator.dht.dictionary;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * Provides the ability to configure how the dictionary stores and looks up data. Modes include:
 * <ol>
 *     <li>{@link DictionaryMode#WRITE} - only write to the file</li>
 *     <li>{@link DictionaryMode#READ_ONLY} - only read data from the file</li>
 *     <li>{@link DictionaryMode#READ_WRITE} - both read and write are ok. </li>
 * </ol>
 */
public enum DictionaryMode {

    READ_ONLY, WRITE, WRITE_READ, READ_WRITE;

    /**
     * Databases that never set index.dictionary.mode use READ_WRITE.
     */
    public static final ConfigProperty<DictionaryMode> DICT_MODE
        = MetaProperty.config("index.dictionary.mode", READ_WRITE).diskIndex().temporary().creatable().build();


}
