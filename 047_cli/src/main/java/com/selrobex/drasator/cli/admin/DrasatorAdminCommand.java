package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.BaseDrasatorCommand;

import io.airlift.command.Option;
import io.airlift.command.OptionType;

public abstract class DrasatorAdminCommand<T> extends BaseDrasatorCommand<T> {

    /**
     * A GLOBAL option, so it may appear before the group name, as in "drasator-admin --server URL
     * server stop". It stays null when omitted, and getServerURL resolves it.
     */
    @Option(type = OptionType.GLOBAL,
            name = "--server",
            description = "URL of Drasator Server. If this option isn't specified, it will be read from JVM argument 'drasator.default.cli.server'." +
                          " If the JVM arg isn't set, the default value 'http://localhost:5820' is used." +
                          " If server URL has no explicit port value, the default port value '5820' is used. " +
                          " Example: 'drasator-admin --server http://203.0.113.78:5820 server stop' ",
            title = "server url")
    public String mServerURL;

    public DrasatorAdminCommand(final PasswordReader theReader) {
        super(theReader);
    }
}
