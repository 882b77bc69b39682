// Stand-in for io.airlift.command.Arguments of the patched airline that the CLI was written against: airline 0.6's
// annotation with one title per argument (title = {"dbname", "files"}); read by the stand-in MetadataLoader.
package io.airlift.command;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.FIELD;

@Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@Target({FIELD})
public @interface Arguments
{
    /**
     * Names of the arguments, in the order they are given; the field's name when empty.
     */
    String[] title() default {};

    /**
     * A description of the arguments.
     */
    String description() default "";

    /**
     * Argument usage for help.
     */
    String usage() default "";

    /**
     * Whether this arguments are required.
     */
    boolean required() default false;
}
