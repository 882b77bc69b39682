package com.selrobex.drasator.cache;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.RegisteredHint;

/**
 * <p>A {@link com.selrobex.drasator.query.hints.Hint hint} which specifies the name of the cached dataset
 * to use.</p>
 */
public final class CachedDatasetNameHint extends RegisteredHint.Abstract<String> {

	public static final String NAME = "cached.dataset.name";

	/**
	 * Hint value meaning no cached dataset should be used; createNone builds a hint with it.
	 */
	public static final String NONE = "none";

	/**
	 * Construct an instance of {@link CachedDatasetNameHint}.
	 */
	public CachedDatasetNameHint() {
		super(NAME, "Specifies name of the cached dataset to use");
	}

	@Override
	public Hint<String> create(final String theValue) {
		// The value is passed through as given; it is not checked here.
		return new BaseHint<>(name(), theValue);
	}

    /**
     * <p>Create a {@link Hint} for specifying that no cached dataset should be used.</p>
     *
     * @return a hint for specifying that no cached dataset should be used.
     */
    Hint<String> createNone() {
        return new BaseHint<>(name(), NONE);
    }
}
