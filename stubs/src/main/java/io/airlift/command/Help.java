// Stand-in for io.airlift.command.Help of the patched airline that the CLI was written against: airline 0.6's help
// command (its usage pages come from airline's usage classes), whose page for one command also shows the command's
// @Command discussion and examples.
package io.airlift.command;

import io.airlift.command.model.CommandGroupMetadata;
import io.airlift.command.model.CommandMetadata;
import io.airlift.command.model.GlobalMetadata;
import io.airlift.command.model.MetadataLoader;

import javax.inject.Inject;
import java.util.List;
import java.util.concurrent.Callable;

import static com.google.common.collect.Lists.newArrayList;

@Command(name = "help", description = "Display help information")
public class Help implements Runnable, Callable<Void>
{
    /**
     * Width of the help text, as airline's usage pages.
     */
    private static final int COLUMNS = 79;

    @Inject
    public GlobalMetadata global;

    @Arguments
    public List<String> command = newArrayList();

    @Override
    public void run()
    {
        help(global, command);
    }

    @Override
    public Void call()
    {
        run();
        return null;
    }

    public static void help(CommandMetadata command)
    {
        StringBuilder stringBuilder = new StringBuilder();
        help(command, stringBuilder);
        System.out.println(stringBuilder.toString());
    }

    public static void help(CommandMetadata command, StringBuilder out)
    {
        commandUsage(null, null, command, out);
    }

    public static void help(GlobalMetadata global, List<String> commandNames)
    {
        StringBuilder stringBuilder = new StringBuilder();
        help(global, commandNames, stringBuilder);
        System.out.println(stringBuilder.toString());
    }

    public static void help(GlobalMetadata global, List<String> commandNames, StringBuilder out)
    {
        if (commandNames.isEmpty()) {
            new GlobalUsageSummary().usage(global, out);
            return;
        }

        String name = commandNames.get(0);

        // main program?
        if (name.equals(global.getName())) {
            new GlobalUsage().usage(global, out);
            return;
        }

        // command in the default group?
        for (CommandMetadata command : global.getDefaultGroupCommands()) {
            if (name.equals(command.getName())) {
                commandUsage(global.getName(), null, command, out);
                return;
            }
        }

        // command in a group?
        for (CommandGroupMetadata group : global.getCommandGroups()) {
            // the whole name: 'sensitive-property' also ends with the name of the 'property' group
            if (name.equals(group.getName())) {
                // general group help or specific command help?
                if (commandNames.size() == 1) {
                    new CommandGroupUsage().usage(global, group, out);
                    return;
                }
                else {
                    String commandName = commandNames.get(1);
                    for (CommandMetadata command : group.getCommands()) {
                        if (commandName.equals(command.getName())) {
                            commandUsage(global.getName(), group.getName(), command, out);
                            return;
                        }
                    }
                    System.out.println("Unknown command " + name + " " + commandName);
                }
            }
        }

        System.out.println("Unknown command " + name);
    }

    /**
     * airline's page for the command (NAME, SYNOPSIS, OPTIONS), then its DISCUSSION and its EXAMPLES when it has them.
     */
    private static void commandUsage(String programName, String groupName, CommandMetadata command, StringBuilder out)
    {
        new CommandUsage(COLUMNS).usage(programName, groupName, command.getName(), command, out);

        Command annotation = MetadataLoader.findCommandAnnotation(command.getType());
        if (annotation == null) {
            return;
        }

        if (!annotation.discussion().isEmpty()) {
            UsagePrinter printer = new UsagePrinter(out, COLUMNS);
            printer.append("DISCUSSION").newline();
            printer.newIndentedPrinter(8).append(annotation.discussion()).newline().newline();
        }

        if (annotation.examples().length > 0) {
            // examples are shown line by line as written, so that command lines keep their spacing
            out.append("EXAMPLES\n");
            for (String line : annotation.examples()) {
                out.append(line.isEmpty() ? "" : "        " + line).append('\n');
            }
            out.append('\n');
        }
    }
}
