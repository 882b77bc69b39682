/*
 * Configuration-flavoured MetaProperty whose permissions come from the inherited mFlags set. A
 * property that can be written online also counts as writable, and asOption pairs the property's
 * name with its default value.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Option;

public final class ConfigProperty<T> extends MetaProperty<T> {
    ConfigProperty(final String theName) {
        super(theName);
    }

    @Override
    public boolean isConfig() {
        return true;
    }

    public boolean isWritable() {
        return mFlags.contains(Flag.WRITE) || isWritableOnline();
    }

    @Override
    public boolean isWritableOnline() {
        return mFlags.contains(Flag.WRITE_ONLINE);
    }

    public boolean isCreatable() {
        return mFlags.contains(Flag.CREATE);
    }

    public Option<T> asOption() {
        return Option.create(getName(), getDefaultValue());
    }
}
