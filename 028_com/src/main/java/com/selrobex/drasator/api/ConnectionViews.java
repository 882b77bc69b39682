package com.selrobex.drasator.api;

import java.util.Collections;
import java.util.Set;

import com.google.inject.Inject;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.view.Views;

/**
 * <p>The {@link ConnectionView}s bound in an injector, as the {@link Views} that the connections of a driver look
 * their views up in; no views when none is bound. (Built on {@link Views}' constructor from a set of views.)</p>
 */
public final class ConnectionViews extends Views<Connection> {

	@Inject
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ConnectionViews(final OptionalConstructorParam<Set<ConnectionView>> theViews) {
		super((Set) theViews.or(Collections.<ConnectionView>emptySet()));
	}
}
