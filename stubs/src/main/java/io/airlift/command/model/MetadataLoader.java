// Stand-in for io.airlift.command.model.MetadataLoader of airline 0.6: the same loader (same public members, used by
// airline's Cli, SingleCommand and SuggestCommand), reading the stand-in @Arguments whose title is one name per
// argument.
package io.airlift.command.model;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import io.airlift.command.Accessor;
import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;
import io.airlift.command.Suggester;

import javax.inject.Inject;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;

public class MetadataLoader
{
    public static GlobalMetadata loadGlobal(String name,
            String description,
            CommandMetadata defaultCommand,
            Iterable<CommandMetadata> defaultGroupCommands,
            Iterable<CommandGroupMetadata> groups)
    {
        ImmutableList.Builder<OptionMetadata> globalOptions = ImmutableList.builder();
        if (defaultCommand != null) {
            globalOptions.addAll(defaultCommand.getGlobalOptions());
        }
        for (CommandMetadata command : defaultGroupCommands) {
            globalOptions.addAll(command.getGlobalOptions());
        }
        for (CommandGroupMetadata group : groups) {
            for (CommandMetadata command : group.getCommands()) {
                globalOptions.addAll(command.getGlobalOptions());
            }
        }
        return new GlobalMetadata(name, description, mergeOptionSet(globalOptions.build()), defaultCommand, defaultGroupCommands, groups);
    }

    public static CommandGroupMetadata loadCommandGroup(String name, String description, CommandMetadata defaultCommand, Iterable<CommandMetadata> commands)
    {
        ImmutableList.Builder<OptionMetadata> groupOptions = ImmutableList.builder();
        if (defaultCommand != null) {
            groupOptions.addAll(defaultCommand.getGroupOptions());
        }
        for (CommandMetadata command : commands) {
            groupOptions.addAll(command.getGroupOptions());
        }
        return new CommandGroupMetadata(name, description, mergeOptionSet(groupOptions.build()), defaultCommand, commands);
    }

    public static <T> ImmutableList<CommandMetadata> loadCommands(Iterable<Class<? extends T>> commandTypes)
    {
        ImmutableList.Builder<CommandMetadata> commands = ImmutableList.builder();
        for (Class<?> commandType : commandTypes) {
            commands.add(loadCommand(commandType));
        }
        return commands.build();
    }

    public static CommandMetadata loadCommand(Class<?> commandType)
    {
        Preconditions.checkNotNull(commandType, "commandType is null");
        Command command = findCommandAnnotation(commandType);
        Preconditions.checkArgument(command != null, "Command %s is not annotated with @Command", commandType.getName());

        InjectionMetadata injectionMetadata = loadInjectionMetadata(commandType);

        return new CommandMetadata(
                command.name(),
                command.description().isEmpty() ? null : command.description(),
                command.hidden(),
                injectionMetadata.globalOptions,
                injectionMetadata.groupOptions,
                injectionMetadata.commandOptions,
                Iterables.getFirst(injectionMetadata.arguments, null),
                injectionMetadata.metadataInjections,
                commandType);
    }

    /**
     * The @Command of the class or of its nearest superclass that has one; null when none has.
     */
    public static Command findCommandAnnotation(Class<?> commandType)
    {
        for (Class<?> cls = commandType; cls != null && !Object.class.equals(cls); cls = cls.getSuperclass()) {
            Command command = cls.getAnnotation(Command.class);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    public static SuggesterMetadata loadSuggester(Class<? extends Suggester> suggesterClass)
    {
        InjectionMetadata injectionMetadata = loadInjectionMetadata(suggesterClass);
        return new SuggesterMetadata(suggesterClass, injectionMetadata.metadataInjections);
    }

    public static InjectionMetadata loadInjectionMetadata(Class<?> type)
    {
        InjectionMetadata injectionMetadata = new InjectionMetadata();
        loadInjectionMetadata(type, injectionMetadata, ImmutableList.<Field>of());
        injectionMetadata.compact();
        return injectionMetadata;
    }

    public static void loadInjectionMetadata(Class<?> type, InjectionMetadata injectionMetadata, List<Field> fields)
    {
        for (Class<?> cls = type; !Object.class.equals(cls); cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                field.setAccessible(true);
                ImmutableList<Field> path = ImmutableList.<Field>builder().addAll(fields).add(field).build();

                if (field.getAnnotation(Inject.class) != null) {
                    if (field.getType().equals(GlobalMetadata.class) ||
                            field.getType().equals(CommandGroupMetadata.class) ||
                            field.getType().equals(CommandMetadata.class)) {
                        injectionMetadata.metadataInjections.add(new Accessor(path));
                    }
                    else {
                        loadInjectionMetadata(field.getType(), injectionMetadata, path);
                    }
                }

                Option optionAnnotation = field.getAnnotation(Option.class);
                if (optionAnnotation != null) {
                    OptionMetadata option = loadOption(optionAnnotation, field, path);
                    switch (option.getOptionType()) {
                        case GLOBAL:
                            injectionMetadata.globalOptions.add(option);
                            break;
                        case GROUP:
                            injectionMetadata.groupOptions.add(option);
                            break;
                        case COMMAND:
                            injectionMetadata.commandOptions.add(option);
                            break;
                    }
                }

                Arguments argumentsAnnotation = field.getAnnotation(Arguments.class);
                if (argumentsAnnotation != null) {
                    // several titles name the arguments in order: shown together, e.g. <dbname txId>
                    String title = argumentsAnnotation.title().length == 0
                            ? field.getName()
                            : Joiner.on(' ').join(argumentsAnnotation.title());
                    injectionMetadata.arguments.add(new ArgumentsMetadata(title,
                            argumentsAnnotation.description(),
                            argumentsAnnotation.usage(),
                            argumentsAnnotation.required(),
                            path));
                }
            }
        }
    }

    private static OptionMetadata loadOption(Option optionAnnotation, Field field, List<Field> path)
    {
        String name = optionAnnotation.title().isEmpty() ? field.getName() : optionAnnotation.title();

        int arity = optionAnnotation.arity();
        Preconditions.checkArgument(arity >= 0 || arity == Integer.MIN_VALUE, "Invalid arity for option %s", name);
        if (arity < 0) {
            // no arity given: a flag for boolean fields, one value otherwise
            Class<?> fieldType = field.getType();
            arity = (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) ? 0 : 1;
        }

        List<String> allowedValues = ImmutableList.copyOf(optionAnnotation.allowedValues());

        return new OptionMetadata(optionAnnotation.type(),
                ImmutableList.copyOf(optionAnnotation.name()),
                name,
                optionAnnotation.description(),
                arity,
                optionAnnotation.required(),
                optionAnnotation.hidden(),
                allowedValues.isEmpty() ? null : allowedValues,
                path);
    }

    /**
     * Merges the options that several fields declare alike into one each; fails when two different options share a name.
     */
    private static List<OptionMetadata> mergeOptionSet(List<OptionMetadata> options)
    {
        ListMultimap<OptionMetadata, OptionMetadata> metadataIndex = ArrayListMultimap.create();
        for (OptionMetadata option : options) {
            metadataIndex.put(option, option);
        }

        ImmutableList.Builder<OptionMetadata> merged = ImmutableList.builder();
        for (Collection<OptionMetadata> same : metadataIndex.asMap().values()) {
            merged.add(new OptionMetadata(same));
        }
        List<OptionMetadata> result = merged.build();

        Map<String, OptionMetadata> optionIndex = newHashMap();
        for (OptionMetadata option : result) {
            for (String optionName : option.getOptions()) {
                if (optionIndex.containsKey(optionName)) {
                    throw new IllegalArgumentException(String.format("Fields %s and %s have conflicting definitions of option %s",
                            optionIndex.get(optionName).getAccessors().iterator().next(),
                            option.getAccessors().iterator().next(),
                            optionName));
                }
                optionIndex.put(optionName, option);
            }
        }
        return result;
    }

    private static class InjectionMetadata
    {
        private List<OptionMetadata> globalOptions = newArrayList();
        private List<OptionMetadata> groupOptions = newArrayList();
        private List<OptionMetadata> commandOptions = newArrayList();
        private List<ArgumentsMetadata> arguments = newArrayList();
        private List<Accessor> metadataInjections = newArrayList();

        private void compact()
        {
            globalOptions = mergeOptionSet(globalOptions);
            groupOptions = mergeOptionSet(groupOptions);
            commandOptions = mergeOptionSet(commandOptions);

            if (arguments.size() > 1) {
                arguments = ImmutableList.of(new ArgumentsMetadata(arguments));
            }
        }
    }
}
