package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Base of the value node providers: the variables holding the focus and value nodes of a path's solutions,
 * and the dictionary that turns their ids into constants.
 */
abstract class AbstractValueNodesProvider implements ValueNodesProvider {
	protected final int mFocusVar;

	protected final int mValueVar;

	/**
	 * May be null where values are not dictionary ids.
	 */
	protected final MappingDictionary mMappings;

	/**
	 * Id of the focus node last asked for, -1 before the first request.
	 */
	protected long mLastFocusNode = -1;

	AbstractValueNodesProvider(final int theFocusVar, final int theValueVar, final MappingDictionary theMappings) {
		mFocusVar = theFocusVar;
		mValueVar = theValueVar;
		mMappings = theMappings;
	}
}
