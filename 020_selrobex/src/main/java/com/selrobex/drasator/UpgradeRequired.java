/*
 * Unchecked exception whose message says startup needs an upgrade of the named item, advises a
 * backup and explains how to enable the upgrade. The no-argument form names the system metadata or
 * a database.
 */
package com.selrobex.drasator;

public class UpgradeRequired extends RuntimeException {
    private static final String MSG_TEMPLATE = "Starting Drasator requires an upgrade of %s. Upgrades are generally one-directional " +
            "without a possibility to downgrade, thus it is advised to make a server backup first. To enable the upgrade, please " +
            "use the --upgrade flag if using the server start CLI command, or set upgrade.automatic = true in drasator.properties, " +
            "then restart Drasator.";

    public UpgradeRequired() {
        super(String.format(MSG_TEMPLATE, "either the system metadata or one of the databases"));
    }
    public UpgradeRequired(String msg) {
        super(String.format(MSG_TEMPLATE, msg));
    }

}
