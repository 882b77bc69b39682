/*
 * Non-instantiable holder of the equality-reasoning settings: an enabled flag, false by default,
 * and a reasoning type, SL by default. Both apply at database and index level and can be read, set
 * at creation and changed later.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.reasoning.api.ReasoningType;

public final class ReasoningOptions implements MetaPropertyProvider {

    private ReasoningOptions() {
        throw new AssertionError();
    }

    public static final ConfigProperty<Boolean> EQUALITY_ENABLED = MetaProperty.config("equality.reasoning.enabled", false).database().index().readable().creatable().writable().build();

    public static final ConfigProperty<ReasoningType> EQUALITY_REASONING_TYPE = MetaProperty.config("equality.reasoning.type", ReasoningType.SL).database().index().readable().creatable().writable().build();
}
