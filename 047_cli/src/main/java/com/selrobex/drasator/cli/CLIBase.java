/*
 * Runs a parsed command and turns its failures into console messages and an exit status. execute
 * parses the arguments with mParser, which a subclass must assign first, and calls the resulting
 * command. Parse errors go to showParseError, which uses possibleGroup, availableGroups and
 * availableCommandsFor to suggest the narrowest help command it can. Other failures print a user
 * message, or a dedicated notice when the root cause is an unsupported-operation error whose
 * message carries a fixed prefix.
 */
package com.selrobex.drasator.cli;

import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;
import com.selrobex.drasator.cli.impl.CliUtil;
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
 * Base Drasator parser which has utilities for showing help
 */
public abstract class CLIBase {
	
	/**
	 * Assigned by the subclass constructor; execute, availableGroups and availableCommandsFor
	 * dereference it without a null check.
	 */
	protected Cli<Callable<?>> mParser = null;

	protected CLIBase() {

	}

	public int execute(final String... theArgs) {
		// Starts as an error and becomes false only after the command's call returns, so every
		// exception path ends with a return value of 1.
		boolean aError = true;

		Callable<?> aCmd = null;
		try {

			aCmd = mParser.parse(theArgs);

			aCmd.call();

			aError = false;

		}
		catch (ParseException e) {
			showParseError(theArgs, e.getMessage());
		}
		catch (Exception e) {
			final Throwable t = Throwables.getRootCause(e);
			// Matches only when the deepest cause is an UnsupportedOperationException whose
			// message begins with the fixed prefix. Any other failure falls through to the general
			// user message.
			if (t instanceof UnsupportedOperationException
                    && (t.getMessage() != null && t.getMessage().startsWith("Unknown or unsupported"))) {
                final String aGroup = (theArgs.length > 0? theArgs[0] : null);
                final String aCmdName = (aCmd != null? aCmd.getClass().getAnnotation(Command.class).name() : null);
                // Joins the first argument and the command's @Command name. For example, first
                // argument tx and a command named begin give 'tx begin'; if no command was parsed,
                // only the first argument is used.
                final String aName = (aGroup != null? aGroup : "") + (aGroup != null? " " : "") + (aCmdName != null? aCmdName : "");
                if (!Strings.isNullOrEmpty(aName)) {
                    System.out.println("'" + aName + "' is not supported by the server.");
                }
                else {
                    System.out.println("The command is not supported by the server.");
                }

                // Returns at once, skipping the general message and the stack trace.
                return 1;
			}

            System.out.println(CliUtil.getUserMessage(e));

            // The stack trace is shown for commands that are not AbstractDrasatorCommand, or when
            // verbose is set.
            if (!(aCmd instanceof AbstractDrasatorCommand) || ((AbstractDrasatorCommand<?>) aCmd).mVerbose) {
                System.out.println("The detailed stack trace for the error is:");
                e.printStackTrace(System.out);
            }
		}

		return aError
		       ? 1
		       : 0;
	}


	private void showParseError(String[] theArgs, String theExceptionMsg) {

		System.out.println("Invalid or missing options:");
		System.out.println(theExceptionMsg);

		String aGroupName = "";
		if (mParser != null) {
			String aPossibleGroupName = possibleGroup(theArgs);
			// The group is suggested only if the guessed token names a group with at least one
			// visible command; otherwise the hint stays at top level.
			aGroupName = availableGroups().contains(aPossibleGroupName)
			          ? " " + aPossibleGroupName
			          : "";
		}

		String aCommandName = "";
		// Finds where the group sits in the raw arguments so the token after it can be checked as
		// a command name. The isEmpty and bounds tests skip this when no group was found or the
		// group is the last token.
		int aGroupNameIndex = Lists.newArrayList(theArgs).indexOf(aGroupName.trim());
		if (!aGroupName.isEmpty() && aGroupNameIndex < theArgs.length - 1 && aGroupNameIndex >= 0) {
			String aPossibleCommand = theArgs[aGroupNameIndex + 1];
			aCommandName = availableCommandsFor(aGroupName.trim()).contains(aPossibleCommand)
			          ? " " + aPossibleCommand
			          : "";
		}

		// For example, if the arguments are query execute and execute is a visible query command,
		// the hint is 'help query execute'; if execute is not a visible command, the hint is 'help
		// query'.
		String aHelpMsg = String.format("Type 'help%s%s' for usage information", aGroupName, aCommandName);
		System.out.println(aHelpMsg);
	}


	/**
	 * A non-option first argument is returned at once. After an option token, the next non-option
	 * token is taken as that option's value and skipped, and the non-option token after that is
	 * returned: --server URL query gives query. Returns null for null arguments or when no token
	 * qualifies.
	 */
	private String possibleGroup(String[] theArgs) {

		if (theArgs == null) {
			return null;
		}

		String aGroupName = null;
		boolean aFoundOption = false;
		for (int i = 0; i < theArgs.length; i++) {
			final String aToken = theArgs[i];
			if (!aToken.startsWith("-") && i == 0) {
				aGroupName = aToken;
				break;
			}
			else if (aToken.startsWith("-")) {
				aFoundOption = true;
			}
			else if (!aToken.startsWith("-") && aFoundOption) {
				aFoundOption = false;
			}
			else if (!aToken.startsWith("-") && !aFoundOption) {
				aGroupName = aToken;
				break;
			}
		}

		return aGroupName;
	}


	/**
	 * Keeps only groups with at least one command that is not hidden, so a group made only of
	 * hidden commands is never suggested.
	 */
	public List<String> availableGroups() {
		List<String> aAvailableGroups = Lists.newArrayList();
		for (CommandGroupMetadata aMeta : mParser.getMetadata().getCommandGroups()) {
			if (aMeta.getCommands()
			         .stream()
			         .anyMatch(cmd -> !cmd.isHidden())) {
				aAvailableGroups.add(aMeta.getName());
			}
		}

		return aAvailableGroups;
	}

	/**
	 * Returns the visible command names of the first group whose name matches exactly; an unknown
	 * group yields an empty list.
	 */
	public List<String> availableCommandsFor(String theGroup) {
		List<String> aAvailableCommands = Lists.newArrayList();
		List<CommandGroupMetadata> aGroups = mParser.getMetadata().getCommandGroups();

		for (CommandGroupMetadata aGroup : aGroups) {
			if (aGroup.getName().equals(theGroup)) {
				List<CommandMetadata> aGroupCommands = aGroup.getCommands();
				for (CommandMetadata aMeta : aGroupCommands) {
					if (!aMeta.isHidden()) {
						aAvailableCommands.add(aMeta.getName());
					}
				}

				break;
			}
		}

		return aAvailableCommands;
	}
}
