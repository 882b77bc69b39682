// Stand-in for io.airlift.command.CommandFactoryDefault of the patched airline that the CLI was written against
// (airline 0.6 lacks it): makes commands through their public no-argument constructor, as airline 0.6 does.
package io.airlift.command;

public class CommandFactoryDefault<C>
        implements CommandFactory<C>
{
    /**
     * @throws ParseException when the class has no public no-argument constructor or the constructor fails
     */
    @Override
    @SuppressWarnings("unchecked")
    public C createInstance(Class<?> type)
    {
        return (C) ParserUtil.createInstance(type);
    }
}
