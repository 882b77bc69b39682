package com.selrobex.drasator.api;

import com.selrobex.common.view.View;

/**
 * <p>A view on a {@link Connection}: another interface over the same connection (search, versioning, GraphQL, ...),
 * obtained with {@code Connection.as}. Views are bound into a Guice set of {@code ConnectionView}, from which
 * drivers build the views of the connections they open.</p>
 */
public interface ConnectionView<Input extends Connection, Output extends Connection> extends View<Input, Output> {
}
