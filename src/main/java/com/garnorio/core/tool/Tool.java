package com.garnorio.core.tool;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.StringUtils;
import com.garnorio.core.tool.util.UsageException;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A macro-command pattern implementation
 *
 */
public abstract class Tool implements AutoCloseable {
    /**
     * Sorts the options defined by the {@link Tool} implementation such that help comes first and the other common
     * options are last.
     */
    private static final Ordering<Option> OPTION_COMPARATOR = new Ordering<Option>() {
        // Order: help first, then the remaining options, then debug, verbose and version. Within
        // that, required options come before optional ones, then options are ordered by the first
        // letter of their name.
        @Override
        public int compare(@Nonnull Option left, @Nonnull Option right) {
            return ComparisonChain.start()
                    .compareTrueFirst(isOption(left, HELP_OPT), isOption(right, HELP_OPT))
                    .compareFalseFirst(isOption(left, DEBUG_OPT), isOption(right, DEBUG_OPT))
                    .compareFalseFirst(isOption(left, VERBOSE_OPT), isOption(right, VERBOSE_OPT))
                    .compareFalseFirst(isOption(left, VERSION_OPT), isOption(right, VERSION_OPT))
                    .compareTrueFirst(left.isRequired(), right.isRequired())
                    .compare(sortKey(left), sortKey(right))
                    .result();
        }

        private boolean isOption(Option option, String opt) {
            return Objects.equal(option.getOpt(), opt) || Objects.equal(option.getLongOpt(), opt);
        }

        private String sortKey(Option option) {
            // Debug has no short name, so its key comes from the long name. Options sharing a
            // first letter, such as "-a" and "--alpha" (both "a"), compare equal.
            return MoreObjects.firstNonNull(option.getOpt(), option.getLongOpt()).substring(0, 1);
        }
    }.nullsLast();
    /**
     * The root logger is used, so the levels set in initialize apply to these messages.
     */
    private static final Logger logger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    private static final ResourceBundle bundle = messagesFor(Tool.class);
    private static final String HELP_OPT = "help";
    private static final String VERSION_OPT = "version";
    private static final String VERBOSE_OPT = "verbose";
    private static final String DEBUG_OPT = "debug";

    /**
     * Retrieves the message bundle for a particular {@link Tool} implementation.
     *
     * @param commandType
     *            the command implementation
     * @return the messages for the command
     */
    protected static ResourceBundle messagesFor(Class<? extends Tool> commandType) {
        // The bundle name is the class name plus "Messages", for example com.example.FooTool
        // becomes com.example.FooToolMessages. A missing bundle throws MissingResourceException;
        // for Tool itself that fails class initialization.
        return ResourceBundle.getBundle(commandType.getName() + "Messages");
    }

    /**
     * Executes a {@link Tool} implementation.
     *
     * @param command
     *            the command
     * @param args
     *            the arguments
     * @return the exit status
     */
    protected static <T extends Tool> ExitStatus run(T command, String[] args) {
        // Timing covers both initialization and execution. The finally block logs it even when an
        // error escapes.
        Stopwatch runStopwatch = Stopwatch.createStarted();

        ExitStatus status = ExitStatus.FAILURE;

        try {
            if (command == null) {
                status = ExitStatus.SOFTWARE;
            } else {
                status = doInitialization(command, args);

                // execute only runs after a successful initialization. Help, version and usage
                // errors skip it, and close is never called on those paths.
                if (status == ExitStatus.SUCCESS) {
                    status = doExecution(command);
                }
            }
        } finally {
            // This is logged at debug level, so it appears only when --debug raises the root
            // level.
            logger.debug(MessageFormat.format(bundle.getString("debug.finishedMessage"), runStopwatch.stop()));
        }

        return status;
    }

    /**
     * Initializes the command. Validates the arguments and configures the command.
     *
     * @param command
     *            the command
     * @param args
     *            the arguments
     * @return the exit status, {@link ExitStatus#SUCCESS} if everything is good
     */
    private static ExitStatus doInitialization(Tool command, String[] args) {
        Options options = command.options();

        try {
            // commons-cli checks required options inside parse. A missing required option
            // therefore sends even "--help" to the ParseException branch, which still prints
            // usage.
            CommandLine cmd = new PosixParser().parse(options, args);

            // Help is checked before version, so "--help --version" only prints usage.
            if (cmd.hasOption(HELP_OPT)) {
                doUsage(command, options, null);
                return ExitStatus.USAGE;
            }

            if (cmd.hasOption(VERSION_OPT)) {
                // The version is printed before the other options are checked, so a rejected
                // combination prints it and then the error. "--version" always exits with USAGE.
                doVersion(command);
                validateVersionOption(cmd);
                return ExitStatus.USAGE;
            }

            command.initialize(cmd);
        } catch (ParseException e) {
            doUsage(command, options, e);
            return ExitStatus.USAGE;
        } catch (UsageException e) {
            // Only the message is logged; usage errors carry no stack trace.
            logger.error(e.getLocalizedMessage());
            return ExitStatus.USAGE;
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and mapped to SOFTWARE.
            logger.error(bundle.getString("error.initialization"), e);
            return ExitStatus.SOFTWARE;
        }

        return ExitStatus.SUCCESS;
    }

    /**
     * Executes the {@link Tool}.
     *
     * @param command
     *            the command
     * @return the exit status
     */
    private static ExitStatus doExecution(Tool command) {
        // try-with-resources closes the command before a catch block runs, so handleException sees
        // a closed command. An exception thrown by close alone is also handled here.
        try (Tool cmd = command) {
            // A null status becomes a NullPointerException and goes through handleException.
            return Preconditions.checkNotNull(cmd.execute(), "execution returned null");
        } catch (Exception e) {
            return command.handleException(e);
        } catch (OutOfMemoryError e) {
            return command.handleThrowable(e);
        }
    }

    /**
     * Reports the command usage.
     *
     * @param command
     *            the command
     * @param options
     *            the options
     * @param e
     *            the exception thrown while parsing the {@code options}
     */
    private static void doUsage(Tool command, Options options, ParseException e) {
        // Auto-flush is on so output appears immediately. The writer is not closed, which keeps
        // System.err open.
        PrintWriter err = new PrintWriter(System.err, true);
        int width = 74;
        String syntaxPrefix = bundle.getString("syntaxPrefix");
        String longOptPrefix = " --";
        String cmdLineSyntax = command.executionSyntax() + bundle.getString("syntaxSuffix");
        // The leading line separator leaves a blank line between the syntax line and the header.
        String header = System.getProperty("line.separator") + bundle.getString("header");
        int leftPad = 1;
        int descPad = 2;
        String footer = command.usageFooter();

        HelpFormatter formatter = new HelpFormatter();
        formatter.setSyntaxPrefix(syntaxPrefix);
        formatter.setLongOptPrefix(longOptPrefix);
        formatter.setOptionComparator(OPTION_COMPARATOR);

        // A parse error message is printed above the options table.
        if (e != null) {
            formatter.printWrapped(err, width, e.getLocalizedMessage());
            err.println();
        }

        formatter.printHelp(err, width, cmdLineSyntax, header, options, leftPad, descPad, footer);

        // Extended usage follows the options table. Each line wraps to the same 74 columns and is
        // indented by the last tab set, starting at 0.
        command.extendedUsage(new ExtendedUsageFormatter() {
            private int tab = 0;

            @Override
            public void format(String pattern, Object... args) {
                formatter.printWrapped(err, width, tab, String.format(pattern, args));
            }

            @Override
            public void setTab(int tab) {
                this.tab = tab;
            }
        });
    }

    /**
     * Prints version information to {@link System#out}.
     *
     * @param command
     *            the command
     */
    private static void doVersion(Tool command) {
        // Version output goes to stdout, while usage goes to stderr.
        PrintWriter out = new PrintWriter(System.out, true);
        Package commandPackage = command.getClass().getPackage();
        // Title and version come from the jar manifest and are null when none is present.
        String title = commandPackage.getImplementationTitle();

        if (title != null) {
            out.println(title);
        }

        String version = commandPackage.getImplementationVersion();

        if (version != null) {
            out.println(version);
        }

        if ((title == null) && (version == null)) {
            out.println(bundle.getString("warn.noVersion"));
        }
    }

    /**
     * Validates that the {@code --version} option was not specified in conjunction with any other options other than
     * {@code --verbose} and {@code --debug}.
     *
     * @param cmd
     *            the parsed command line
     * @throws UsageException
     *             if there was unallowed options specified with {@code --version}
     */
    private static void validateVersionOption(CommandLine cmd) throws UsageException {
        Set<String> allowedLongOpts = ImmutableSet.of(VERSION_OPT, VERBOSE_OPT, DEBUG_OPT);
        List<String> optList = new LinkedList<>();

        for (Option option : cmd.getOptions()) {
            // Only long names are compared. An option with no long name is reported by its short
            // name, so "-V -x" reports "x".
            if (!allowedLongOpts.contains(option.getLongOpt())) {
                optList.add(MoreObjects.firstNonNull(option.getOpt(), option.getLongOpt()));
            }
        }

        if (!optList.isEmpty()) {
            throw new UsageException(MessageFormat.format(bundle.getString("error.verionArgs"),
                    Joiner.on(", ").join(optList)));
        }
    }

    // predicates

    /**
     * Validates that an optional configuration value is present.
     *
     * @param errorMessage
     *            the message to display if the configuration value is absent
     * @param config
     *            the optional configuration value
     * @return the optional configuration value
     * @throws UsageException
     *             if the configuration value is absent
     */
    protected static OptionalConfig required(String errorMessage, OptionalConfig config) throws UsageException {
        // The config is returned unchanged, so checks can be chained.
        if (config.isPresent()) {
            return config;
        } else {
            throw new UsageException(errorMessage);
        }
    }

    /**
     * Validates that an optional configuration value is valid.
     *
     * @param errorMessage
     *            the message to display if the configuration value is invalid
     * @param config
     *            the optional configuration value
     * @param validator
     *            a predicate that tests the configuration value for validity
     * @return the optional configuration value
     * @throws UsageException
     *             if the configuration value is invalid
     */
    protected static OptionalConfig validate(String errorMessage, OptionalConfig config,
            Predicate<OptionalConfig> validator) throws UsageException {
        if (validator.apply(config)) {
            return config;
        } else {
            throw new UsageException(errorMessage);
        }
    }

    /**
     * Retrieves a string describing how to execute the command, including any requirement options and arguments.
     *
     * @return the {@code cmdLineSyntax} system property, the {@code APP_BASE_NAME} environment variable, or
     *         {@code getClass().getSimpleName()}, in order of precedence
     */
    protected String executionSyntax() {
        return OptionalConfig.systemProperty("cmdLineSyntax").orEnv("APP_BASE_NAME").or(getClass().getSimpleName()).get();
    }

    /**
     * Retrieves any message to display at the end of the usage.
     *
     * @return the empty string
     */
    protected String usageFooter() {
        return "";
    }

    /**
     * Displays usage beyond the options.
     *
     * @param out
     *            the formatter to display the usage line-by-line
     */
    protected void extendedUsage(ExtendedUsageFormatter out) {
        // extension point
    }

    // command lifecycle

    /**
     * Retrieves the options.
     *
     * @return the options
     */
    @OverridingMethodsMustInvokeSuper
    protected Options options() {
        // Each call builds a new Options. Overrides add their own options to the result of super.
        Options options = new Options();

        options.addOption("?", HELP_OPT, false, bundle.getString("help.description"));
        options.addOption("V", VERSION_OPT, false, bundle.getString("version.description"));
        options.addOption("v", VERBOSE_OPT, false, bundle.getString("verbose.description"));
        options.addOption(null, DEBUG_OPT, false, bundle.getString("debug.description"));

        return options;
    }

    /**
     * Configures the command with the parsed command line arguments.
     *
     * @param cmd
     *            the parsed command line arguments
     * @throws Exception
     *             if there was a problem initializing the command
     */
    protected void initialize(CommandLine cmd) throws Exception {
        // Debug wins when both flags are given. With neither flag, the configured levels are left
        // as they are. Overrides that skip super lose both flags.
        if (cmd.hasOption(DEBUG_OPT)) {
            // show everything
            Configurator.setRootLevel(Level.DEBUG);
        } else if (cmd.hasOption(VERBOSE_OPT)) {
            Configurator.setRootLevel(Level.INFO);

            // limit verbose level to subsystem logger levels
            Configurator.setLevel("com.garnorio", Level.DEBUG);
        }
    }

    /**
     * Executes the command.
     *
     * @return the exit status
     * @throws Exception
     *             if the command fails
     */
    protected abstract ExitStatus execute() throws Exception;

    /**
     * Cleans up any resources held by the command.
     *
     * @throws Exception
     *             if the resources cannot be released
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Handles a failed execution.
     *
     * @param e
     *            the exception that caused the failure
     * @return the exit status
     */
    protected ExitStatus handleException(Exception e) {
        // Overrides choose the exit status for failures of execute and close.
        return handleThrowable(e);
    }

    /**
     * Handles a failed execution without checked exceptions.
     *
     * @param t
     *            the throwable that caused the failure
     * @return the exit status
     */
    private ExitStatus handleThrowable(Throwable t) {
        // For memory exhaustion the maximum heap size is reported instead of the throwable's
        // message.
        if (t instanceof OutOfMemoryError) {
            logger.error(MessageFormat.format(bundle.getString("error.outOfMemory"),
                    StringUtils.formatBytes(Runtime.getRuntime().maxMemory())));
        } else if (logger.isDebugEnabled()) {
            logger.debug("Execution failed", t);
        } else {
            String message = t.getLocalizedMessage();

            if (Strings.isNullOrEmpty(message)) {
                // An empty or null message falls back to the class name, for example
                // "NullPointerException".
                message = t.getClass().getSimpleName();
            }

            logger.error(message);
        }

        return ExitStatus.forThrowable(t);
    }

    /**
     * Formats extended usage text, such as examples.
     */
    public interface ExtendedUsageFormatter {
        /**
         * The pattern uses String.format syntax, so a literal percent sign must be written "%%".
         */
        void format(String pattern, Object... args);

        void setTab(int tab);
    }
}
