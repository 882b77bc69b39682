// Stand-in for io.airlift.command.Command of the patched airline that the CLI was written against: airline 0.6's
// annotation (name, description, hidden; read by airline's MetadataLoader) plus the discussion and examples that
// Help prints.
package io.airlift.command;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Marks a class as a command.
 */
@Target(TYPE)
@Retention(RUNTIME)
@Documented
public @interface Command
{
    /**
     * Name of the command.  Command name is split on white space to form a multi-word name.
     */
    String name();

    /**
     * Description of the command.
     */
    String description() default "";

    /**
     * If true, this command won't appear in the usage().
     */
    boolean hidden() default false;

    /**
     * Longer text about the command, shown by {@code help} under DISCUSSION.
     */
    String discussion() default "";

    /**
     * Example uses of the command, one line each, shown as they are by {@code help} under EXAMPLES.
     */
    String[] examples() default {};
}
