/*
 * Runs a profiling session on a remote server by sending text commands over JMX to a profiler
 * MBean's execute operation. call checks the options and sends a start command carrying the event,
 * interval and frame buffer size. With a duration of 0 it returns at once and leaves the profiler
 * running for a later --stop run; otherwise it sleeps for the duration, then sends stop with dump
 * options and prints the result or writes it to a file. A shutdown hook registered before the
 * sleep shares the instance lock and the profilingStopped flag with the final dump, so the hook
 * skips its stop once the dump has finished.
 */
package com.drasator.profiler.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

@Command(name = "profile",
        description = "*WARNING:* This command has been deprecated and will be removed in the next major release. Profile server (CPU, heap allocations, locks). ",
        discussion = "*WARNING:* This command has been deprecated and will be removed in the next major release. Drasator server must have `profiler.enabled=true` set in the server configuration file. It must be started with a remotely accessible JMX agent, eg: " +
                "-Dcom.sun.management.jmxremote " +
                "-Dcom.sun.management.jmxremote.port=5833 " +
                "-Dcom.sun.management.jmxremote.local.only=false " +
                "-Dcom.sun.management.jmxremote.authenticate=false " +
                "-Dcom.sun.management.jmxremote.ssl=false " +
                "options in DRASATOR_SERVER_JAVA_ARGS property."
)
public class Profile extends AbstractDrasatorCommand<Void> {

    private static final int DEFAULT_PORT = 5833;
    private static final int DEFAULT_DURATION = 30;
    /**
     * 10_000_000 ns is 10 ms; it is sent as the interval field of the start command.
     */
    private static final long DEFAULT_INTERVAL = 10_000_000;
    private static final int DEFAULT_FRAMEBUF = 1_000_000;

    @Option(name = { "-h", "--host" },
            description = "Drasator database host. Default is localhost.",
            title = "Database Host")
    private String host = "localhost";

    @Option(name = { "-p", "--port" },
            description = "Drasator database JMX port. The default is " + DEFAULT_PORT,
            title = "JMX Port")
    private int port = DEFAULT_PORT;

    @Option(name = { "-f", "--file" },
            description = "Result output file. If not provided, the result is dumped in console. " +
                    "If the provided file name has .svg extension, flamegraph is written out, " +
                    "otherwise (and also when the file is not provided) plain text summary+stacks output.")
    private String outputFile;

    @Option(name = { "-r", "--reverse-flamegraph" },
            description = "If the output format is .svg (see -f option), a reserved flamegraph is generated. " +
            "It's useful to visualize profiling results when some hot 'leaf' methods are called from many different places. " +
            "Default: false.")
    private boolean reverseFlamegraph;

    @Option(name = { "-d", "--duration" },
            description = "Profiling duration, in seconds. Default is " + DEFAULT_DURATION + " seconds.")
    private int duration = DEFAULT_DURATION;

    @Option(name = { "-i", "--interval" },
            description = "Polling interval, in nanoseconds. Default is 10,000,000 ns (10 ms).")
    private long interval = DEFAULT_INTERVAL;

    @Option(name = { "-b", "--bufsize" },
            description = "The number of Java method ids that should fit in the buffer. Increase if receiving Frame buffer overflowed. " +
                    "Default is 1,000,000.")
    private long framebuf = DEFAULT_FRAMEBUF;

    @Option(name = { "-e", "--event" },
            description = "Profiling event, one of cpu, alloc, lock, etc. The default is cpu. To list all available options use --listAvailableEvents option")
    private String event = "cpu";

    @Option(name = { "-s", "--stop" },
            description = "Stop profiling and generate output. Must follow a call with duration {-d, --duration} set to 0.")
    private boolean stop = false;

    @Option(name = { "-le", "--listAvailableEvents" }, description = "An option to list all available profiling events, to specify one with --event option.")
    private boolean listEvents = false;

    /**
     * Set under the instance lock once output has been produced; the shutdown hook reads it to
     * skip its own stop.
     */
    private boolean profilingStopped = false;

    /**
     * The suffix check is case-sensitive, so "out.SVG" gets plain text output; a null file also
     * means text.
     */
    private boolean isSvgOutputFile() {
        return outputFile != null && outputFile.endsWith(".svg");
    }

    @Override
    public Void call() throws Exception {

        printDeprecationNotice("You can use the standalone async-profiler tool with Drasator instead.");

        // A missing os.name property defaults to "", so the check is false instead of throwing.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            throw new UnsupportedOperationException("Profiling is not supported on the Windows operating system.");
        }

        // Listing returns before any other option is validated, so other flags are ignored here.
        if (listEvents) {
            System.out.println(callProfiler("list"));
            return null;
        }

        if (!isSvgOutputFile() && reverseFlamegraph) {
            throw new IllegalArgumentException("--reverse option is supported only for .svg output format");
        }

        if (stop) {
            // A set duration can only be detected by differing from the default, so "-s -d 30"
            // passes because 30 equals the default.
            if (duration != DEFAULT_DURATION) {
                throw new IllegalArgumentException("Cannot combine {-s, --stop} with {-d, --duration} option");
            }
        }
        else {
            // With defaults this sends "start,event=cpu,interval=10000000,framebuf=1000000"; each
            // callProfiler call opens its own JMX connection.
            System.out.println(callProfiler("start,event=" + event + ",interval=" + interval + ",framebuf=" + framebuf));

            // No shutdown hook is registered on this path; a separate run with -s collects and
            // stops the profiling.
            if (duration == 0) {
                System.out.println("Call again with {-s, --stop} option to stop profiling and generate output");
                return null;
            }

            // The hook is registered only after start has succeeded, so a failed start never leads
            // to a stop from the hook.
            stopProfilingOnInterruption();

            // A negative duration becomes negative milliseconds, and Thread.sleep throws after
            // profiling has started; the hook then sends the stop on exit.
            Thread.sleep(TimeUnit.SECONDS.toMillis(duration));
        }

        String dumpOptions;
        if (isSvgOutputFile()) {
            dumpOptions = "svg";
            if (reverseFlamegraph) {
                dumpOptions += ",reverse";
            }
        } else {
            // Text mode asks for a summary and passes limits of 200 for traces and 200 for flat
            // entries.
            dumpOptions = "summary,traces=200,flat=200";
        }

        // While this block holds the lock, a hook that fires waits here; it then sees
        // profilingStopped set and returns without a second stop.
        synchronized (this) {
            String result = callProfiler("stop," + dumpOptions);
            if (outputFile == null) {
                System.out.println(result);
            }
            else {
                // This local shadows the field; the printed message shows the path as it was
                // given.
                File outputFile = new File(this.outputFile);
                Files2.writeString(outputFile.toPath(), result);
                System.out.println("Profiling output is in " + outputFile);
            }
            profilingStopped = true;
        }
        return null;
    }

    private void stopProfilingOnInterruption() {
        // The hook also runs on a normal JVM exit; after a successful dump the flag makes it do
        // nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (this) {
                if (profilingStopped) {
                    return;
                }
                try {
                    callProfiler("stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

    }

    private String callProfiler(String command) throws Exception {
        String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
        JMXServiceURL serviceUrl = new JMXServiceURL(url);

        // A null environment passes no credentials; try-with-resources closes the connection after
        // each command.
        try (JMXConnector jmxConnector = JMXConnectorFactory.connect(serviceUrl, null)) {
            MBeanServerConnection mbeanServerConnection = jmxConnector.getMBeanServerConnection();
            ObjectName asyncProfilerObjectName = new ObjectName("one.profiler:type=AsyncProfiler");
            // The signature array selects the execute overload that takes one String, and the
            // return value is cast to String.
            return (String) mbeanServerConnection.invoke(asyncProfilerObjectName, "execute", new Object[]{command}, new String[]{String.class.getName()});
        }
    }
}
