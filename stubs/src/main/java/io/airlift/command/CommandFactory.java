// Stand-in for io.airlift.command.CommandFactory of the patched airline that the CLI was written against (airline
// 0.6 lacks it): makes the command object that Cli.parse fills with the parsed options and arguments.
package io.airlift.command;

public interface CommandFactory<C>
{
    /**
     * Returns a new instance of the given command class.
     */
    C createInstance(Class<?> type);
}
