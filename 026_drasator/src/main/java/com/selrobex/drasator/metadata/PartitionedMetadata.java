/*
 * Splits one metadata's properties into database and index metadata in the constructor, so all
 * four fields are filled once, when the object is built. Properties the caller's filter rejects,
 * or that fail the memory or disk index check, go to the invalid list, and those
 * MetaProperties.contains rejects go to the unrecognized list.
 */
package com.selrobex.drasator.metadata;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Predicate;

public final class PartitionedMetadata {
	public final Metadata mDatabaseOptions = Metadata.create();
	public final Metadata mIndexOptions = Metadata.create();

	public final List<MetaProperty<?>> mUnrecognizedOptions = Lists.newArrayList();
	public final List<MetaProperty<?>> mInvalidOptions = Lists.newArrayList();

	PartitionedMetadata(Metadata theOptions,
	                    Predicate<MetaProperty<?>> theFilter,
	                    boolean theMemory) {

		for (MetaProperty<Object> aDrasatorOption : theOptions) {
			if (!theFilter.test(aDrasatorOption)) {
				mInvalidOptions.add(aDrasatorOption);
				continue;
			}

			if (!MetaProperties.contains(aDrasatorOption)) {
				mUnrecognizedOptions.add(aDrasatorOption);
				continue;
			}

			Object aOptionVal = theOptions.get(aDrasatorOption);

			// sort into index and/or database options
			if (aDrasatorOption.isIndex()) {
				// theMemory picks which index check applies; an index property failing it is
				// marked invalid and skips the database check too.
				boolean aValidIndexOption = theMemory ? aDrasatorOption.isMemoryIndex()
				                                      : aDrasatorOption.isDiskIndex();

				if (!aValidIndexOption) {
					mInvalidOptions.add(aDrasatorOption);
					continue;
				}

				mIndexOptions.set(aDrasatorOption, aOptionVal);
			}

			// Not an else: a property flagged both index and database is set in both metadata
			// objects.
			if (aDrasatorOption.isDatabase()) {
				mDatabaseOptions.set(aDrasatorOption, aOptionVal);
			}
		}
	}
}
