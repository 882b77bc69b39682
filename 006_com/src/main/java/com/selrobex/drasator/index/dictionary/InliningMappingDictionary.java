/*
 * Wraps another dictionary so that values ValueInliner can encode get an id computed from the
 * value itself instead of a stored entry. add and getID try ValueInliner.inline first and fall
 * back to the wrapped dictionary only when it returns -1. getValue tries ValueInliner.extract
 * first and falls back when it returns null. The nested Builder follows the same rule and wraps
 * its built dictionary in this class, so building and later lookups share one id scheme.
 */
package com.selrobex.drasator.index.dictionary;

import org.openrdf.model.Value;

public class InliningMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

	public static class Builder implements MappingDictionaryBuilder{
		private final MappingDictionaryBuilder mBuilder;
		
		public Builder(MappingDictionaryBuilder theBuilder){
			mBuilder = theBuilder;
		}
		
		@Override
		public long map(Value value) {
			long aInlined = ValueInliner.inline(value);
			// Inlined values never reach the wrapped builder, so size counts only the values that
			// were stored.
			return aInlined == -1 ? mBuilder.map(value): aInlined;
		}

		@Override
		public void map(Value theValue, long theID) throws IllegalArgumentException {
			// An explicit mapping skips inlining and always goes to the wrapped builder.
			mBuilder.map(theValue, theID);
		}

		@Override
		public long size() {
			return mBuilder.size();
		}

		@Override
		public MappingDictionary build() {
			return new InliningMappingDictionary(mBuilder.build());
		}
	}

	public InliningMappingDictionary(MappingDictionary theDict) {
		super(theDict);
	}

	@Override
	public long add(Value value) {
		long aInlined = inline(value);
		return aInlined == -1 ? super.add(value): aInlined;
	}

	@Override
	public long getID(Value value) {
		long aInlined = inline(value);
		return aInlined == -1 ? super.getID(value): aInlined;
	}

	private long inline(Value theValue) {
		long aInlined = ValueInliner.inline(theValue);

		return aInlined;
	}

	@Override
	public Value getValue(long theIndex, boolean theUseCache) {
		Value aValue = ValueInliner.extract(theIndex);
		// When extract can decode the id, the wrapped dictionary is not consulted and the cache
		// flag has no effect.
		return aValue != null ? aValue : super.getValue(theIndex, theUseCache);
	}
}
