/*
 * Runs a command-line tool through a fixed sequence: build its options, parse the arguments,
 * initialize, execute, close, then report elapsed time and the exit status. Subclasses supply
 * execute() and may extend options(), initialize(), executionSyntax(), handleException() and
 * close(). run() moves on to doExecution only when doInitialization returns SUCCESS, and
 * doExecution routes every execution or close failure through handleException. Messages come from
 * a resource bundle named after the class with "Messages" appended.
 */
package com.garnorio.scan.cli.wrapper.tool;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Framework for crafting command-line interface tools.
 */
public abstract class Tool implements AutoCloseable {

    public static final String HOST_OPT = "host";

    public static final String HOST_DEFAULT_VALUE = "localhost";

    public static final String PORT_OPT = "port";

    public static final String PORT_DEFAULT_VALUE = "8080";

    public static final String SCHEME_OPT = "scheme";

    public static final String SCHEME_DEFAULT_VALUE = "http";

    /**
     * Logs to the root logger, so its output follows the root log level that initialize() sets.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

    private static final String NEWLINE = System.lineSeparator();

    /**
     * The bundle is looked up by the name of Tool itself, not the subclass, so the shared keys
     * used below must exist in it.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = messagesFor(Tool.class);

    private static final String HELP_OPT = "help";

    private static final String VERBOSE_OPT = "verbose";

    protected static ResourceBundle messagesFor(Class<? extends Tool> commandType) {
        return ResourceBundle.getBundle(commandType.getName() + "Messages");
    }

    /**
     * A null command yields SOFTWARE without parsing anything; in every case the finally block
     * reports the timing and status.
     */
    protected static <T extends Tool> ExitStatus run(T command, String[] args) {
        Stopwatch runStopwatch = Stopwatch.createStarted();

        // Starts as FAILURE so the finally block has a status to report even if an Error escapes
        // before one is assigned.
        ExitStatus status = ExitStatus.FAILURE;
        try {
            if (command == null) {
                status = ExitStatus.SOFTWARE;
            } else {
                status = doInitialization(command, args);
                if (status == ExitStatus.SUCCESS) {
                    status = doExecution(command);
                }
            }
        } finally {
            final String result = String.format(RESOURCE_BUNDLE.getString("info.finishedMessage"),
                    runStopwatch.stop(), status);

            LOGGER.info(result);

            // Printed to standard output with a blank line on each side, as well as logged, so the
            // result shows even when logging is set to ERROR.
            System.out.println(NEWLINE + result + NEWLINE);
        }

        return status;
    }

    private static ExitStatus doInitialization(Tool command, String[] args) {
        Options options = command.options();

        try {
            // Only tokens that name a known option, plus their values, reach the parser, so
            // unrecognized arguments are dropped instead of causing a parse error.
            String[] reducedArgs = findWrapperOnlyArgs(options, args);
            CommandLine cmd = new PosixParser().parse(options, reducedArgs, true);

            // If the user asks for help without specifying both host and port,
            // short-circuit and display the usage
            if (cmd.hasOption(HELP_OPT) && (!cmd.hasOption(HOST_OPT) || !cmd.hasOption(PORT_OPT))) {
                // Help is shown only when host or port is missing; with both present, the help
                // flag is ignored and initialization proceeds.
                doUsage(command, options, null);
                return ExitStatus.USAGE;
            } else {

                command.initialize(cmd);
            }
        } catch (ParseException e) {
            doUsage(command, options, e);
            return ExitStatus.USAGE;
        } catch (Exception e) {
            LOGGER.error(RESOURCE_BUNDLE.getString("error.initialization"), e);
            return ExitStatus.SOFTWARE;
        }
        return ExitStatus.SUCCESS;
    }

    /** finds only `tools` args, which can be used to populate a CommandLine that does not have all options set */
    private static String[] findWrapperOnlyArgs(Options options, String[] args) {
        List<String> tokenList = Lists.newArrayList();
        Iterator<String> iter = Arrays.asList(args).iterator();
        while (iter.hasNext()) {
            String option = iter.next();
            // Options.getOption accepts the token with or without leading hyphens. For example,
            // with host taking one value, ["--host", "h1", "extra", "-v"] becomes ["--host", "h1",
            // "-v"].
            Option foundOption = options.getOption(option);
            if (foundOption != null) {
                tokenList.add(option);
                // Consumes the option's declared number of value tokens. If the arguments end
                // early, iter.next() throws, and doInitialization reports that as SOFTWARE.
                for (int i = 0; i < foundOption.getArgs(); i++) {
                    tokenList.add(iter.next());
                }
            }
        }
        String[] result = new String[tokenList.size()];
        tokenList.toArray(result);
        return result;
    }

    private static ExitStatus doExecution(Tool command) {
        try {
            // The try-with-resources closes the command after execute(), so an exception from
            // close() also reaches the handlers below.
            try (Tool cmd = command) {
                return cmd.execute();
            }
        } catch (RuntimeException e) {
            // A RuntimeException that wraps an Exception is unwrapped, so handleException sees the
            // underlying cause.
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                return command.handleException((Exception) t);
            } else {
                return command.handleException(e);
            }
        } catch (Exception e) {
            return command.handleException(e);
        }
    }

    private static void doUsage(Tool command, Options options, ParseException failure) {
        // Usage goes to standard error with autoflush on, using the platform default charset.
        final PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err, Charset.defaultCharset()), true);
        final int width = 74;

        final String syntaxPrefix = RESOURCE_BUNDLE.getString("syntaxPrefix");
        final String longOptPrefix = " --";
        final String cmdLineSyntax = command.executionSyntax() + RESOURCE_BUNDLE.getString("syntaxSuffix");

        final String header = System.getProperty("line.separator") + RESOURCE_BUNDLE.getString("header");
        final int leftPad = 1;
        final int descPad = 2;
        final String footer = "";

        HelpFormatter formatter = new HelpFormatter();
        formatter.setSyntaxPrefix(syntaxPrefix);
        formatter.setLongOptPrefix(longOptPrefix);
        if (failure != null) {
            // A parse failure's message is printed above the help text, wrapped to the same width.
            formatter.printWrapped(err, width, failure.getLocalizedMessage());
        }
        formatter.printHelp(err, width, cmdLineSyntax, header, options, leftPad, descPad, footer);
    }

    /**
     * The system property cmdLineSyntax overrides the default, which is the runtime subclass's
     * simple name.
     */
    protected String executionSyntax() {
        // return command-specific syntax
        return OptionalConfig
                .systemProperty("cmdLineSyntax")
                .or(getClass().getSimpleName()).get();
    }

    /**
     * Subclasses that add options should start from this set, because doInitialization relies on
     * the help, host and port names being present.
     */
    protected Options options() {
        Options options = new Options();
        options.addOption(/* short */"?", /* long */HELP_OPT, /* hasArg */false,
                RESOURCE_BUNDLE.getString("help.description"));

        // OptionBuilder keeps static state, so each chain of calls must end in create() before the
        // next option is started.
        OptionBuilder.withLongOpt(HOST_OPT);
        OptionBuilder.withArgName(RESOURCE_BUNDLE.getString("host.argName"));
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("host.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PORT_OPT);
        OptionBuilder.withArgName(RESOURCE_BUNDLE.getString("port.argName"));
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("port.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(SCHEME_OPT);
        OptionBuilder.withArgName(RESOURCE_BUNDLE.getString("scheme.argName"));
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("scheme.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        options.addOption(/* short */"v", /* long */VERBOSE_OPT, /* hasArg */false,
                RESOURCE_BUNDLE.getString("verbose.description"));
        return options;
    }

    /**
     * Initialize execution of the command with the specified arguments.
     */
    protected void initialize(CommandLine cmd) throws Exception {
        // Sets the log4j root level globally: DEBUG with -v or --verbose, otherwise ERROR. An
        // override that skips super leaves the root level unchanged.
        if (cmd.hasOption(VERBOSE_OPT)) {
            LogManager.getRootLogger().setLevel(Level.DEBUG);
        } else {
            LogManager.getRootLogger().setLevel(Level.ERROR);
        }

    }

    /**
     * Execute the command.
     */
    protected abstract ExitStatus execute() throws Exception;

    /**
     * Does nothing by default. doExecution calls it after execute() returns or throws.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Handle an exception thrown during execution of the command.
     */
    protected ExitStatus handleException(Exception exception) {
        // The stack trace is logged only at debug level, while the message alone is always logged
        // as an error.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Execution failed", exception);
        }

        LOGGER.error(exception.getLocalizedMessage());
        return ExitStatus.forThrowable(exception);
    }
}
