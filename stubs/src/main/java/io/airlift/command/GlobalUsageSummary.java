// Stands in for airline 0.6's io.airlift.command.GlobalUsageSummary, whose command table calls Guava's
// Objects.firstNonNull (gone from the Guava the build uses); same output: usage line, then the commands
// and groups with their descriptions.
package io.airlift.command;

import io.airlift.command.model.CommandGroupMetadata;
import io.airlift.command.model.CommandMetadata;
import io.airlift.command.model.GlobalMetadata;
import io.airlift.command.model.OptionMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GlobalUsageSummary {
    private final int columnSize;

    public GlobalUsageSummary() {
        this(79);
    }

    public GlobalUsageSummary(final int theColumnSize) {
        if (theColumnSize <= 0) {
            throw new IllegalArgumentException("columnSize must be greater than 0");
        }
        columnSize = theColumnSize;
    }

    public void usage(final GlobalMetadata theGlobal) {
        final StringBuilder aOut = new StringBuilder();
        usage(theGlobal, aOut);
        System.out.println(aOut.toString());
    }

    public void usage(final GlobalMetadata theGlobal, final StringBuilder theOut) {
        usage(theGlobal, new UsagePrinter(theOut, columnSize));
    }

    public void usage(final GlobalMetadata theGlobal, final UsagePrinter theOut) {
        final List<String> aOptions = new ArrayList<>();
        for (OptionMetadata aOption : theGlobal.getOptions()) {
            if (!aOption.isHidden()) {
                aOptions.add(UsageHelper.toUsage(aOption));
            }
        }
        theOut.newPrinterWithHangingIndent(8)
              .append("usage:")
              .append(theGlobal.getName())
              .appendWords(aOptions)
              .append("<command> [<args>]")
              .newline()
              .newline();

        // commands of the default group and the groups, by name
        final Map<String, String> aCommands = new TreeMap<>();
        for (CommandMetadata aCommand : theGlobal.getDefaultGroupCommands()) {
            if (!aCommand.isHidden()) {
                aCommands.put(aCommand.getName(), aCommand.getDescription());
            }
        }
        for (CommandGroupMetadata aGroup : theGlobal.getCommandGroups()) {
            aCommands.put(aGroup.getName(), aGroup.getDescription());
        }

        theOut.append("The most commonly used").append(theGlobal.getName()).append("commands are:").newline();
        final List<List<String>> aRows = new ArrayList<>();
        for (Map.Entry<String, String> aEntry : aCommands.entrySet()) {
            aRows.add(Arrays.asList(aEntry.getKey(), aEntry.getValue() == null ? "" : aEntry.getValue()));
        }
        theOut.newIndentedPrinter(4).appendTable(aRows);
        theOut.newline();
        theOut.append("See").append("'" + theGlobal.getName()).append("help <command>' for more information on a specific command.").newline();
    }
}
