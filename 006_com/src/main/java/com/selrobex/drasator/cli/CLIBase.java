package com.selrobex.drasator.cli;

import com.selrobex.drasator.cli.impl.BaseDrasatorCommand;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.airlift.command.Cli;
import io.airlift.command.Command;
import io.airlift.command.ParseException;
import io.airlift.command.model.CommandGroupMetadata;
import io.airlift.command.model.CommandMetadata;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared run logic for both CLIs. Subclass constructors must assign mParser before execute is
 * called.
 */
public class CLIBase {
    protected Cli<Callable<?>> mParser = null;

    protected CLIBase() {
    }

    /**
     * Run the executable with the given arguments.
     *
     * @param theArgs arguments to execute with
     * @return the exit code for the process
     */
    public int execute(String... theArgs) {
        // This stays true unless the command returns normally, so every caught exception gives
        // exit code 1.
        boolean aError = true;

        Callable<?> aCmd = null;

        try {
            aCmd = mParser.parse(theArgs);

            aCmd.call();

            aError = false;
        }
        catch (ParseException e) {
            // aCmd is still null here, so only the message and a help hint are printed.
            showParseError(theArgs, e.getMessage());
        }
        catch (Exception e) {
            // this stuff tries to return a nicer error message
            // if the user tries to perform an operation that's not supported

            if (Throwables.getRootCause(e) instanceof UnsupportedOperationException) {
                // Only messages with this prefix get the "not supported" text. Any other
                // UnsupportedOperationException falls through to the generic handling below.
                if (e.getMessage() != null && e.getMessage().startsWith("Unknown or unsupported")) {
                    // The first argument is taken as the group, and the command name comes from
                    // its Command annotation. For example, "data add" prints "'data add' is not
                    // supported by the server."
                    String aGroup = theArgs.length > 0 ? theArgs[0] : null;
                    String aCmdName = aCmd != null ?
                            aCmd.getClass().getAnnotation(Command.class).name() :
                            null;

                    String aName = (aGroup != null ? aGroup : "") +
                            (aGroup != null ? " " : "") +
                            (aCmdName != null ? aCmdName : "");

                    if (!Strings.isNullOrEmpty(aName)) {
                        System.out.println("'" + aName + "' is not supported by the server.");
                    } else {
                        System.out.println("The command is not supported by the server.");
                    }
                    return 1;
                }
            }

            // Strip any leading "qualified.ClassName:" prefixes from the message to get at the
            // actual message. If nothing is left, print either the original message or the exception type
            String aOriginalMsg = e.getMessage();
            String aMsg = aOriginalMsg;
            while (aMsg != null) {
                // Each pass strips one dotted "name:" prefix. "com.a.BarException:
                // java.io.IOException: disk full" becomes "disk full" after two passes. A prefix
                // with no dot, such as "Error:", is kept. matches() needs the whole string, and
                // ".*" does not cross newlines, so multi-line messages are left unstripped.
                if (aMsg.matches("^(([a-zA-Z0-9]*\\.){1,}[a-zA-Z0-9]{1,}:).*")) {
                    aMsg = aMsg.substring(aMsg.indexOf(":") + 1).trim();
                }
                else {
                    break;
                }
            }

            // Falls back in order: the stripped message, then the original message, then the
            // exception class.
            System.out.println(!Strings.isNullOrEmpty(aMsg) ? aMsg : (!Strings.isNullOrEmpty(aOriginalMsg) ? aOriginalMsg : e.getClass().toString()));
            // The stack trace is printed only for a BaseDrasatorCommand with verbose set.
            if (aCmd instanceof BaseDrasatorCommand) {
                if (((BaseDrasatorCommand)aCmd).mVerbose) {
                    System.out.println("The detailed stack trace for the error is:");
                    e.printStackTrace(System.out);
                }
            }
        }

        return aError ? 1 : 0;
    }

    /**
     * Print out a parse error message
     *
     * @param theArgs         the original arguments
     * @param theExceptionMsg the exception message
     */
    private void showParseError(final String[] theArgs, final String theExceptionMsg) {
        System.out.println("Invalid or missing options:");
        System.out.println(theExceptionMsg);

        String aGroupName = "";

        if (mParser != null) {
            String aPossibleGroupName = possibleGroup(theArgs);
            aGroupName = availableGroups().contains(aPossibleGroupName) ? " " + aPossibleGroupName : "";
        }

        String aCommandName = "";

        // Finds the first argument equal to the group name. When no group is found the name is
        // empty, and the isEmpty check below skips the lookup.
        int aGroupNameIndex = Lists.newArrayList(theArgs).indexOf(aGroupName.trim());

        if (!aGroupName.isEmpty() && aGroupNameIndex < theArgs.length - 1 && aGroupNameIndex >= 0) {
            String aPossibleCommand = theArgs[aGroupNameIndex + 1];
            aCommandName = availableCommandsFor(aGroupName.trim()).contains(aPossibleCommand) ? " " + aPossibleCommand : "";
        }
        // For example, "data add --bad" gives "Type 'help data add' for usage information". An
        // unknown group or command is left out of the hint.
        final String aHelpMsg = String.format("Type 'help%s%s' for usage information", aGroupName, aCommandName);
        System.out.println(aHelpMsg);
    }

    /**
     * Return the actual arg which is the group name
     */
    private String possibleGroup(String[] theArgs) {
        if (theArgs == null) {
            return null;
        }

        String aGroupName = null;

        boolean aFoundOption = false;

        for (int i = 0; i < theArgs.length; i++) {
            String aToken = theArgs[i];
            if (!aToken.startsWith("-") && i == 0) {
                // It's the first arg, it cannot be an option value so it must be the group
                aGroupName = aToken;
                break;
            }
            else if (aToken.startsWith("-")) {
                // It's an option, check whether it has an associated value
                aFoundOption = true;
            }
            else if (!aToken.startsWith("-") && aFoundOption) {
                // It isn't an option and an option has been specified, this must be an option value
                aFoundOption = false;
            }
            else if (!aToken.startsWith("-") && !aFoundOption) {
                // This must be the group
                aGroupName = aToken;
                break;
            }
        }

        return aGroupName;
    }

    /**
     * Returns a list of all available group names
     *
     * @return list of group names
     */
    private List<String> availableGroups() {
        List<String> aAvailableGroups = Lists.newArrayList();
        // Only named groups are listed. Top-level commands such as help are not included.
        for (CommandGroupMetadata aMeta : mParser.getMetadata().getCommandGroups()) {
            aAvailableGroups.add(aMeta.getName());
        }
        return aAvailableGroups;
    }

    /**
     * Returns a list of all available commands for the specified group
     *
     * @param theGroup group name
     * @return list of commands for the group
     */
    private List<String> availableCommandsFor(String theGroup) {
        List<String> aAvailableCommands = Lists.newArrayList();
        for (CommandGroupMetadata aGroup : mParser.getMetadata().getCommandGroups()) {
            // Stops at the first group with this name. An unknown group gives an empty list.
            if (!aGroup.getName().equals(theGroup)) {
                continue;
            }
            for (CommandMetadata aMeta : aGroup.getCommands()) {
                aAvailableCommands.add(aMeta.getName());
            }
            break;
        }

        return aAvailableCommands;
    }

}
