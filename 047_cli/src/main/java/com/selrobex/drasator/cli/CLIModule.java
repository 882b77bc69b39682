package com.selrobex.drasator.cli;

import com.google.inject.Module;

/**
 * Marker interface for discovered CLI modules
 */
public interface CLIModule extends Module {
}
