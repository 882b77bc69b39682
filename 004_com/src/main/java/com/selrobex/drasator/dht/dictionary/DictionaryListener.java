/*
 * Callbacks for dictionary entry changes: added entries arrive with their Value, removed ones as
 * raw bytes together with the dictionary.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Value;

import java.nio.ByteBuffer;

public interface DictionaryListener {

	void onEntryAdded(long id, Value value);

	void onEntryRemoved(long id, ByteBuffer bytes, MappingDictionary dictionary);
}
