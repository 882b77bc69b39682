/*
 * Gives cache entries an approximate size in bytes, for cache eviction by weight. weigh adds a
 * fixed per-entry overhead, made of the key overhead given to the constructor plus an entry
 * constant, to weightOf of the value. weightOf picks a base overhead by the value's concrete kind
 * and adds a cost that grows with the lexical length.
 */
package com.drasator.stark.util;

import com.github.benmanes.caffeine.cache.Weigher;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.impl.BigDecimalLiteral;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.impl.TypedLiteral;

import javax.annotation.Nonnull;

public final class ValueWeigher<K> implements Weigher<K, Value> {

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
	
	public static final int CAFFEINE_CACHE_ENTRY_OVERHEAD = 88; 
	public static final int GUAVA_CACHE_ENTRY_OVERHEAD = 96; 

	public final int constantOverhead;

	public ValueWeigher(int keyOverhead) {
		// Computed once, since the key part and entry part of the cost are the same for every
		// entry.
		constantOverhead = keyOverhead + GUAVA_CACHE_ENTRY_OVERHEAD;
	}

	@Override
	public int weigh(@Nonnull K key, @Nonnull Value value) {
		return constantOverhead + weightOf(value);
	}

	/**
	 * Return an approximation memory usage for the value
	 * @param theValue the value to weigh
	 * @return the approximate number of bytes used by the value
	 */
	public static int weightOf(Value theValue) {
		final int lexLen = Value.lexLength(theValue);
		
		final int mem;
		
		if (theValue instanceof IRI) {
			// IRIs and blank nodes are counted at one byte per lexical character, while the
			// general literal cases count two.
			mem = IRI_OVERHEAD + lexLen * Byte.BYTES;
		}
		else if (theValue instanceof BNode) {
			mem = BNODE_OVERHEAD + lexLen * Byte.BYTES;
		}
		else {
			
			int charMem = lexLen * Character.BYTES;
						
			if (theValue instanceof TypedLiteral) {
				// The datatype IRI is weighed recursively through the IRI branch and added in.
				mem = TYPED_LITERAL_OVERHEAD + charMem + weightOf(((TypedLiteral) theValue).datatypeIRI());
			}
			else if (theValue instanceof LanguageLiteral) {
				mem = LANG_LITERAL_OVERHEAD+charMem+((LanguageLiteral) theValue).lang().get().length()*Character.BYTES;				
			}
			else if (theValue instanceof CalendarLiteral) {				
				mem = CAL_LITERAL_OVERHEAD+lexLen*Byte.BYTES;
			} 
			else if (theValue instanceof BigDecimalLiteral) {
				// This adds up to 128 plus the lexical length, for example 133 bytes for a
				// five-character decimal.
				mem = LITERAL_OVERHEAD+lexLen*Byte.BYTES+/*inner BigInteger*/8/*int*/+STRING_OVERHEAD+ENUM_OVERHEAD+/*int[] empty*/ARRAY_OVERHEAD;
			}
			else {
				mem = LITERAL_OVERHEAD + charMem;
			}
		}
		
		return mem;
	}
	
	
	
}
