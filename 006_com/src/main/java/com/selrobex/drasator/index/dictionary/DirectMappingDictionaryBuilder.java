package com.selrobex.drasator.index.dictionary;

import org.openrdf.model.Value;

/**
 * <p>Base implementation for the {@link MappingDictionaryBuilder}</p>
 * 
 */
public abstract class DirectMappingDictionaryBuilder<T extends MappingDictionary> implements MappingDictionaryBuilder {
	/**
	 * The current dictionary used by the builder.
	 */
	protected final T mDict;

	/**
	 * Creates a new builder backed by the specified dictionary.
	 * 
	 * @param theDict The dictionary to use for mapping values.
	 */
	public DirectMappingDictionaryBuilder(T theDict){
		// build() hands back this same instance, so the builder and the result share one
		// dictionary.
		mDict = theDict;
	}

	@Override
	public long map(Value value) {
		return mDict.add(value);
	}

	@Override
	public long size(){
		return mDict.size();
	}

	@Override
	public T build(){
		// No copy is made; mapping more values after build() also changes the returned dictionary.
		return mDict;
	}
}
