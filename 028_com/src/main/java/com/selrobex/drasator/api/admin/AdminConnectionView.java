package com.selrobex.drasator.api.admin;

import com.selrobex.common.view.View;

/**
 * <p>A view on an {@link com.selrobex.drasator.api.admin.AdminConnection}.</p>
 */
public interface AdminConnectionView<Input extends AdminConnection, Output extends AdminConnection> extends View<Input, Output> {
}
