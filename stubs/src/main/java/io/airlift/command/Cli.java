// Stand-in for io.airlift.command.Cli of the patched airline that the CLI was written against: airline 0.6's Cli and
// builders (parsing is done by airline's Parser, metadata by MetadataLoader), plus a CommandFactory that makes the
// commands, the builder's withNavOrder/getGroup and the groups' withMarkdownDescription, groups without a default
// command (airline 0.6 fails on those) or with one (whose options and arguments airline 0.6 leaves unparsed), and
// options of any number of values (arity Integer.MAX_VALUE: the values run to the next option of the command or to
// '--'; airline 0.6 wants exactly that many).
package io.airlift.command;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import io.airlift.command.model.ArgumentsMetadata;
import io.airlift.command.model.CommandGroupMetadata;
import io.airlift.command.model.CommandMetadata;
import io.airlift.command.model.GlobalMetadata;
import io.airlift.command.model.MetadataLoader;
import io.airlift.command.model.OptionMetadata;

import java.util.List;
import java.util.Map;

import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newLinkedHashMap;

public class Cli<C>
{
    public static <T> CliBuilder<T> builder(String name)
    {
        Preconditions.checkNotNull(name, "name is null");
        return new CliBuilder<T>(name);
    }

    @Deprecated
    public static CliBuilder<Object> buildCli(String name)
    {
        return builder(name);
    }

    @Deprecated
    public static <T> CliBuilder<T> buildCli(String name, Class<T> commandTypes)
    {
        return builder(name);
    }

    private final GlobalMetadata metadata;
    private final CommandFactory<C> commandFactory;
    private final int navOrder;
    private final Map<String, String> groupMarkdownDescriptions;

    private Cli(CliBuilder<C> builder)
    {
        CommandMetadata defaultCommand = builder.defaultCommand == null ? null : MetadataLoader.loadCommand(builder.defaultCommand);
        List<CommandMetadata> defaultGroupCommands = MetadataLoader.loadCommands(builder.defaultCommandGroupCommands);

        ImmutableList.Builder<CommandGroupMetadata> groups = ImmutableList.builder();
        ImmutableMap.Builder<String, String> groupMarkdownDescriptions = ImmutableMap.builder();
        for (GroupBuilder<C> group : builder.groups.values()) {
            CommandMetadata groupDefault = group.defaultCommand == null ? null : MetadataLoader.loadCommand(group.defaultCommand);
            groups.add(MetadataLoader.loadCommandGroup(group.name, group.description, groupDefault, MetadataLoader.loadCommands(group.commands)));
            if (group.markdownDescription != null) {
                groupMarkdownDescriptions.put(group.name, group.markdownDescription);
            }
        }

        this.metadata = MetadataLoader.loadGlobal(builder.name, builder.description, defaultCommand, defaultGroupCommands, groups.build());
        this.commandFactory = builder.commandFactory;
        this.navOrder = builder.navOrder;
        this.groupMarkdownDescriptions = groupMarkdownDescriptions.build();
    }

    public GlobalMetadata getMetadata()
    {
        return metadata;
    }

    /**
     * The place of this program's page among the generated reference pages; 0 when not set.
     */
    public int getNavOrder()
    {
        return navOrder;
    }

    /**
     * The Markdown text for the reference page of a group; null when none was set.
     */
    public String getMarkdownDescription(String groupName)
    {
        return groupMarkdownDescriptions.get(groupName);
    }

    public C parse(String... args)
    {
        return parse(ImmutableList.copyOf(args));
    }

    public C parse(Iterable<String> args)
    {
        Preconditions.checkNotNull(args, "args is null");

        ParseState state = new Parser().parse(metadata, args);
        if (state.getCommand() == null && state.getGroup() != null && state.getGroup().getDefaultCommand() != null) {
            // airline 0.6 leaves the options and arguments of a group's default command unparsed: name the command
            args = withCommandName(ImmutableList.copyOf(args), state.getGroup().getName(), state.getGroup().getDefaultCommand().getName());
            state = new Parser().parse(metadata, args);
        }
        state = withDefaultCommand(state);

        // the values of the options of any number of values are taken out before airline parses the rest
        if (state.getCommand() != null) {
            ListMultimap<OptionMetadata, Object> varValues = ArrayListMultimap.create();
            List<String> rest = takeVariableArityValues(state.getCommand(), ImmutableList.copyOf(args), varValues);
            if (!varValues.isEmpty()) {
                state = withDefaultCommand(new Parser().parse(metadata, rest));
                for (OptionMetadata option : varValues.keySet()) {
                    state = state.withOptionValue(option, ImmutableList.copyOf(varValues.get(option)));
                }
            }
        }

        validate(state);

        CommandMetadata command = state.getCommand();
        C commandInstance = commandFactory.createInstance(command.getType());
        Preconditions.checkState(commandInstance != null, "the command factory made no %s", command.getType().getName());

        inject(commandInstance,
                command.getAllOptions(),
                state.getParsedOptions(),
                command.getArguments(),
                state.getParsedArguments(),
                command.getMetadataInjections(),
                ImmutableMap.<Class<?>, Object>of(GlobalMetadata.class, metadata));
        return commandInstance;
    }

    /**
     * The arguments with the command's name after the first occurrence of the group's name.
     */
    private static List<String> withCommandName(List<String> args, String groupName, String commandName)
    {
        List<String> named = newArrayList(args);
        int index = named.indexOf(groupName);
        if (index >= 0) {
            named.add(index + 1, commandName);
        }
        return named;
    }

    private ParseState withDefaultCommand(ParseState state)
    {
        if (state.getCommand() == null) {
            if (state.getGroup() != null) {
                return state.withCommand(state.getGroup().getDefaultCommand());
            }
            return state.withCommand(metadata.getDefaultCommand());
        }
        return state;
    }

    /**
     * The arguments without the options of the command that take any number of values (arity Integer.MAX_VALUE) and
     * their values, which go to theValues, converted to the option's type: the values of an occurrence run to the next
     * option of the command, to '--' (kept, as it also starts the arguments) or to the end. Nothing after a '--' is an
     * option.
     */
    private static List<String> takeVariableArityValues(CommandMetadata command, List<String> args, ListMultimap<OptionMetadata, Object> theValues)
    {
        Map<String, OptionMetadata> options = newLinkedHashMap();
        for (OptionMetadata option : command.getAllOptions()) {
            for (String name : option.getOptions()) {
                options.put(name, option);
            }
        }

        List<String> rest = newArrayList();
        for (int i = 0; i < args.size(); i++) {
            String token = args.get(i);
            if ("--".equals(token)) {
                rest.addAll(args.subList(i, args.size()));
                break;
            }
            OptionMetadata option = options.get(token);
            if (option == null || option.getArity() != Integer.MAX_VALUE) {
                rest.add(token);
                continue;
            }
            int count = 0;
            while (i + 1 < args.size() && !"--".equals(args.get(i + 1)) && !options.containsKey(args.get(i + 1))) {
                theValues.put(option, TypeConverter.newInstance().convert(option.getTitle(), option.getJavaType(), args.get(++i)));
                count++;
            }
            if (count == 0) {
                throw new ParseOptionMissingValueException(option.getTitle());
            }
        }
        return rest;
    }

    private void validate(ParseState state)
    {
        CommandMetadata command = state.getCommand();
        if (command == null) {
            List<String> unparsedInput = state.getUnparsedInput();
            if (unparsedInput.isEmpty()) {
                throw new ParseCommandMissingException();
            }
            else {
                throw new ParseCommandUnrecognizedException(unparsedInput);
            }
        }

        ArgumentsMetadata arguments = command.getArguments();
        if (state.getParsedArguments().isEmpty() && arguments != null && arguments.isRequired()) {
            throw new ParseArgumentsMissingException(arguments.getTitle());
        }

        if (!state.getUnparsedInput().isEmpty()) {
            throw new ParseArgumentsUnexpectedException(state.getUnparsedInput());
        }

        if (state.getLocation() == Context.OPTION) {
            throw new ParseOptionMissingValueException(state.getCurrentOption().getTitle());
        }

        for (OptionMetadata option : command.getAllOptions()) {
            if (option.isRequired() && !state.getParsedOptions().containsKey(option)) {
                throw new ParseOptionMissingException(option.getOptions().iterator().next());
            }
        }
    }

    /**
     * Sets the parsed options, arguments and the metadata the command asks for on a command made by the factory, as
     * airline's ParserUtil does on the commands it makes itself.
     */
    @SuppressWarnings("unchecked")
    private static void inject(Object commandInstance,
            Iterable<OptionMetadata> options,
            ListMultimap<OptionMetadata, Object> parsedOptions,
            ArgumentsMetadata arguments,
            Iterable<Object> parsedArguments,
            Iterable<Accessor> metadataInjection,
            Map<Class<?>, Object> bindings)
    {
        for (OptionMetadata option : options) {
            List<?> values = parsedOptions.get(option);
            if (option.getArity() > 1 && !values.isEmpty()) {
                // each occurrence of an option of several values is parsed as a list: flatten them
                values = ImmutableList.copyOf(concat((Iterable<Iterable<Object>>) values));
            }
            if (values != null && !values.isEmpty()) {
                for (Accessor accessor : option.getAccessors()) {
                    accessor.addValues(commandInstance, values);
                }
            }
        }

        if (arguments != null && parsedArguments != null) {
            for (Accessor accessor : arguments.getAccessors()) {
                accessor.addValues(commandInstance, parsedArguments);
            }
        }

        for (Accessor accessor : metadataInjection) {
            Object injectee = bindings.get(accessor.getJavaType());
            if (injectee != null) {
                accessor.addValues(commandInstance, ImmutableList.of(injectee));
            }
        }
    }

    //
    // Builder Classes
    //

    public static class CliBuilder<C>
    {
        protected final String name;
        protected String description;
        protected TypeConverter typeConverter = new TypeConverter();
        protected String optionSeparators;
        private Class<? extends C> defaultCommand;
        private final List<Class<? extends C>> defaultCommandGroupCommands = newArrayList();
        protected final Map<String, GroupBuilder<C>> groups = newLinkedHashMap();
        private CommandFactory<C> commandFactory = new CommandFactoryDefault<C>();
        private int navOrder;

        public CliBuilder(String name)
        {
            Preconditions.checkNotNull(name, "name is null");
            Preconditions.checkArgument(!name.isEmpty(), "name is empty");
            this.name = name;
        }

        public CliBuilder<C> withDescription(String description)
        {
            Preconditions.checkNotNull(description, "description is null");
            Preconditions.checkArgument(!description.isEmpty(), "description is empty");
            this.description = description;
            return this;
        }

        /**
         * The place of the program's page among the generated reference pages.
         */
        public CliBuilder<C> withNavOrder(int navOrder)
        {
            this.navOrder = navOrder;
            return this;
        }

        /**
         * The factory that makes the command chosen by a parse; by default, its public no-argument constructor.
         */
        public CliBuilder<C> withCommandFactory(CommandFactory<C> commandFactory)
        {
            Preconditions.checkNotNull(commandFactory, "commandFactory is null");
            this.commandFactory = commandFactory;
            return this;
        }

        public CliBuilder<C> withDefaultCommand(Class<? extends C> defaultCommand)
        {
            this.defaultCommand = defaultCommand;
            return this;
        }

        public CliBuilder<C> withCommand(Class<? extends C> command)
        {
            this.defaultCommandGroupCommands.add(command);
            return this;
        }

        @SafeVarargs
        public final CliBuilder<C> withCommands(Class<? extends C> command, Class<? extends C>... moreCommands)
        {
            this.defaultCommandGroupCommands.add(command);
            this.defaultCommandGroupCommands.addAll(ImmutableList.copyOf(moreCommands));
            return this;
        }

        public CliBuilder<C> withCommands(Iterable<Class<? extends C>> commands)
        {
            this.defaultCommandGroupCommands.addAll(ImmutableList.copyOf(commands));
            return this;
        }

        /**
         * The group of that name, made when there is none yet.
         */
        public GroupBuilder<C> withGroup(String name)
        {
            Preconditions.checkNotNull(name, "name is null");
            Preconditions.checkArgument(!name.isEmpty(), "name is empty");

            if (groups.containsKey(name)) {
                return groups.get(name);
            }

            GroupBuilder<C> group = new GroupBuilder<C>(name);
            groups.put(name, group);
            return group;
        }

        /**
         * The group of that name that was made before, to add commands to it.
         *
         * @throws IllegalArgumentException when there is no such group
         */
        public GroupBuilder<C> getGroup(String name)
        {
            Preconditions.checkNotNull(name, "name is null");
            Preconditions.checkArgument(groups.containsKey(name), "there is no group %s", name);
            return groups.get(name);
        }

        public Cli<C> build()
        {
            return new Cli<C>(this);
        }
    }

    public static class GroupBuilder<C>
    {
        private final String name;
        private String description = null;
        private String markdownDescription = null;
        private Class<? extends C> defaultCommand = null;

        private final List<Class<? extends C>> commands = newArrayList();

        private GroupBuilder(String name)
        {
            Preconditions.checkNotNull(name, "name is null");
            this.name = name;
        }

        public GroupBuilder<C> withDescription(String description)
        {
            Preconditions.checkNotNull(description, "description is null");
            Preconditions.checkArgument(!description.isEmpty(), "description is empty");
            // several modules of one part add commands to one group (100_cli's ClusterCLIModule and
            // PackCLIModule both to "cluster"): the first description stays
            if (this.description == null) {
                this.description = description;
            }
            return this;
        }

        /**
         * Markdown text for the group's reference page.
         */
        public GroupBuilder<C> withMarkdownDescription(String markdownDescription)
        {
            Preconditions.checkNotNull(markdownDescription, "markdownDescription is null");
            Preconditions.checkState(this.markdownDescription == null, "markdownDescription is already set");
            this.markdownDescription = markdownDescription;
            return this;
        }

        public GroupBuilder<C> withDefaultCommand(Class<? extends C> defaultCommand)
        {
            Preconditions.checkNotNull(defaultCommand, "defaultCommand is null");
            Preconditions.checkState(this.defaultCommand == null, "defaultCommand is already set");
            this.defaultCommand = defaultCommand;
            return this;
        }

        public GroupBuilder<C> withCommand(Class<? extends C> command)
        {
            Preconditions.checkNotNull(command, "command is null");
            commands.add(command);
            return this;
        }

        @SafeVarargs
        public final GroupBuilder<C> withCommands(Class<? extends C> command, Class<? extends C>... moreCommands)
        {
            this.commands.add(command);
            this.commands.addAll(ImmutableList.copyOf(moreCommands));
            return this;
        }

        public GroupBuilder<C> withCommands(Iterable<Class<? extends C>> commands)
        {
            this.commands.addAll(ImmutableList.copyOf(commands));
            return this;
        }
    }
}
