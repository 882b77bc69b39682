/*
 * Estimates the heap bytes a cached Value occupies so a Guava cache can bound its size by weight.
 * The weight is a constant overhead, made of the caller's amount plus a fixed per-entry cost,
 * added to a base cost for the value's kind and 2 bytes per char of its lexical form.
 */
package com.selrobex.drasator.dht.dictionary;

import com.google.common.cache.Weigher;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.impl.BigDecimalLiteral;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.impl.TypedLiteral;

public final class ValueWeigher<K> implements Weigher<K, Value>{

    public static final int OBJECT_OVERHEAD = 8;
    public static final int ENUM_OVERHEAD = 4;
    public static final int REF_OVERHEAD = 8;
    public static final int ARRAY_OVERHEAD = 12;
    public static final int STRING_OVERHEAD = 40;
    public static final int LITERAL_OVERHEAD = 64;
    public static final int TYPED_LITERAL_OVERHEAD = 120;
    public static final int LANG_LITERAL_OVERHEAD = 116;
    public static final int CAL_LITERAL_OVERHEAD = 240;
    public static final int BNODE_OVERHEAD = 56;
    public static final int IRI_OVERHEAD = 60;
    /**
     * 12 references of 8 bytes, or 96 bytes per cache entry.
     */
    public static final int GUAVA_CACHE_ENTRY_OVERHEAD = REF_OVERHEAD * 12;

    public final int constantOverhead;

    public ValueWeigher(final int theConstantOverhead) {
        // For example, a caller overhead of 16 gives a constant of 112 bytes.
        constantOverhead = theConstantOverhead + GUAVA_CACHE_ENTRY_OVERHEAD;
    }

    @Override
    public int weigh(final K key, final Value theValue) {
        return constantOverhead + weightOf(theValue);
    }

    /**
     * Checks the types in order and uses the first branch that matches. An IRI of 10 chars weighs
     * 60 + 20 = 80, and a typed literal adds the weight of its datatype IRI by calling this method
     * recursively.
     */
    public static int weightOf(final Value theValue) {
        final int aLabelMem = Value.lex(theValue).length() * 2; // UTF-16

        int aMem = 0;
        if (theValue instanceof IRI) {
            aMem = IRI_OVERHEAD + aLabelMem;
        }
        else if (theValue instanceof BNode) {
            aMem =  BNODE_OVERHEAD + aLabelMem;
        }
        else if (theValue instanceof TypedLiteral) {
            aMem = TYPED_LITERAL_OVERHEAD + aLabelMem + weightOf(((TypedLiteral) theValue).datatypeIRI());
        }
        else if (theValue instanceof LanguageLiteral) {
            // The language tag adds 2 bytes per char on top of the label.
            aMem = LANG_LITERAL_OVERHEAD + aLabelMem + ((Literal) theValue).lang().get().length() * 2 /* UTF-16 */;
        }
        else if(theValue instanceof CalendarLiteral){
            aMem = CAL_LITERAL_OVERHEAD + aLabelMem;
        }
        else if (theValue instanceof BigDecimalLiteral) {
            // Adds 8 + 40 + 4 + 12 = 64 bytes beyond the plain literal cost.
            aMem =  LITERAL_OVERHEAD + aLabelMem + OBJECT_OVERHEAD + STRING_OVERHEAD + ENUM_OVERHEAD + ARRAY_OVERHEAD;
        }
        else {
            aMem = LITERAL_OVERHEAD + aLabelMem;
        }
        return aMem;
    }
}
