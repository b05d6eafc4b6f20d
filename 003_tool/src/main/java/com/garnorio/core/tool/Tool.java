/*
 * Runs a command line tool from start to finish and turns its outcome into an ExitStatus. Static
 * run first calls doInitialization: it parses the arguments against options(), answers help or
 * version requests itself, and otherwise passes the parsed line to initialize. Only after a
 * SUCCESS there does doExecution call execute, close the tool and map any failure through
 * handleException. Subclasses supply execute and may extend options, initialize, the usage text
 * and close. Log and usage text come from a resource bundle looked up by class name.
 */
package com.garnorio.core.tool;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.StringUtils;
import com.google.common.base.Joiner;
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

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract command line utility tool.
 */
public abstract class Tool implements AutoCloseable {

    /**
     * Sorts options in the usage listing: help comes first, then required options, then the rest
     * by their first character, and version, verbose and debug come last in that order. For
     * example, help, required -o, -a, version, verbose, debug. Options that share a first
     * character compare as equal, and null options sort last.
     */
    private static final Ordering<Option> OPTION_COMPARATOR = new Ordering<Option>() {

        @Override
        public int compare(Option left, Option right) {
            // compareFalseFirst puts the option matching the flag after every option that does not
            // match. That is why debug, checked first, ends up last of the trailing three.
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
            // Matches on either the short or the long name, because debug is registered with only
            // a long name.
            return Objects.equal(option.getOpt(), opt) || Objects.equal(option.getLongOpt(), opt);
        }

        private String sortKey(Option option) {
            // Takes only the first character, preferring the short name. "?" and "x" therefore
            // sort by symbol, and a long-only "dir" sorts as "d".
            return Objects.firstNonNull(option.getOpt(), option.getLongOpt()).substring(0, 1);
        }
    }.nullsLast();

    /**
     * The bundle name is the full class name plus "Messages", so a tool com.x.FooTool reads
     * com.x.FooToolMessages. If no such bundle exists, getBundle throws MissingResourceException.
     */
    protected static ResourceBundle messagesFor(Class<? extends Tool> commandType) {
        return ResourceBundle.getBundle(commandType.getName() + "Messages");
    }

    protected static <T extends Tool> ExitStatus run(T command, String[] args) {
        Stopwatch runStopwatch = Stopwatch.createStarted();
        // status is kept in a variable, not just returned, so the finally block can log whichever
        // status was last assigned.
        ExitStatus status = ExitStatus.FAILURE;
        try {
            if (command == null) {
                status = ExitStatus.SOFTWARE;
                return status;
            }
            status = doInitialization(command, args);
            if (status == ExitStatus.SUCCESS) {
                status = doExecution(command);
            }
            return status;
        } finally {
            // Runs on every return path, including the null-command case, and logs the elapsed
            // time with the enum name. The enum name is used because ExitStatus.toString gives the
            // number.
            logger.info(MessageFormat.format(bundle.getString("info.finishedMessage"), runStopwatch.stop(), status.name()));
        }
    }

    private static ExitStatus doInitialization(Tool command, String[] args) {
        Options options = command.options();
        try {
            CommandLine cmd = new PosixParser().parse(options, args);
            // Help is checked before version, so "--help --version" prints only the usage text.
            if (cmd.hasOption(HELP_OPT)) {
                doUsage(command, options, null);
                return ExitStatus.USAGE;
            }

            if (cmd.hasOption(VERSION_OPT)) {
                // The version is printed before the other options are validated, so "--version -x"
                // prints the version and then fails with USAGE, which lists "x".
                doVersion(command);
                validateVersionOption(cmd);
                return ExitStatus.USAGE;
            }

            // Subclass initialization happens only when neither help nor version was asked for. A
            // UsageException thrown here yields USAGE, and any other exception yields SOFTWARE.
            command.initialize(cmd);
            return ExitStatus.SUCCESS;
        } catch (ParseException e) {
            doUsage(command, options, e);
            return ExitStatus.USAGE;
        } catch (UsageException e) {
            logger.error(e.getLocalizedMessage());
            return ExitStatus.USAGE;
        } catch (Exception e) {
            logger.error(bundle.getString("error.initialization"), e);
            return ExitStatus.SOFTWARE;
        }
    }

    private static ExitStatus doExecution(Tool command) {
        // Try-with-resources closes the tool before either catch block runs, so handlers see a
        // closed tool, and an exception from close is handled like one from execute.
        try (Tool cmd = command) {
            // A null result becomes a NullPointerException with no cause, which handleException
            // maps to SOFTWARE.
            return Preconditions.checkNotNull(cmd.execute(), "execution returned null");
        } catch (Exception e) {
            return command.handleException(e);
        } catch (OutOfMemoryError e) {
            // free some memory before handling the error
            System.gc();
            // Only OutOfMemoryError among Errors is caught here. Any other Error propagates out of
            // run after the finish message is logged.
            return command.handleThrowable(e);
        }
    }

    private static void doUsage(Tool command, Options options, ParseException failure) {
        PrintWriter err = new PrintWriter(System.err, true);
        int width = 74;
        String syntaxPrefix = bundle.getString("syntaxPrefix");
        String longOptPrefix = " --";
        String cmdLineSyntax = command.executionSyntax() + bundle.getString("syntaxSuffix");
        String header = System.getProperty("line.separator") + bundle.getString("header");
        int leftPad = 1;
        int descPad = 2;
        String footer = command.usageFooter();
        HelpFormatter formatter = new HelpFormatter();

        formatter.setSyntaxPrefix(syntaxPrefix);
        formatter.setLongOptPrefix(longOptPrefix);
        formatter.setOptionComparator(OPTION_COMPARATOR);

        if (failure != null) {
            // A parse failure message is printed above the usage text, wrapped to the same
            // 74-column width.
            formatter.printWrapped(err, width, failure.getLocalizedMessage());
            err.println();
        }
        formatter.printHelp(err, width, cmdLineSyntax, header, options, leftPad, descPad, footer);

        // The formatter passed to extendedUsage keeps one tab value between calls. That value is
        // the indent of wrapped continuation lines, and it starts at 0 until setTab changes it.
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

    private static void doVersion(Tool command) {
        PrintWriter out = new PrintWriter(System.out, true);
        // Title and version come from the package metadata of the concrete tool class, typically a
        // jar manifest. Each one is printed only if it is set.
        Package commandPackage = command.getClass().getPackage();
        String title = commandPackage.getImplementationTitle();
        if (title != null) {
            out.println(title);
        }
        String version = commandPackage.getImplementationVersion();
        if (version != null) {
            out.println(version);
        }
        if (title == null && version == null) {
            out.println(bundle.getString("warn.noVersion"));
        }
    }

    private static void validateVersionOption(CommandLine cmd) throws UsageException {
        // Allowed options are matched by long name only, so any option that has only a short name
        // is always reported.
        Set<String> ALLOWED_LONG_OPTS = ImmutableSet.of(VERSION_OPT, VERBOSE_OPT, DEBUG_OPT);
        List<String> optList = new LinkedList<>();
        for (Option option : cmd.getOptions()) {
            if (!ALLOWED_LONG_OPTS.contains(option.getLongOpt())) {
                // Reports the short name when there is one, so "--version --in x -q" names the
                // offending options by whatever name each has.
                optList.add(Objects.firstNonNull(option.getOpt(), option.getLongOpt()));
            }
        }
        if (!optList.isEmpty()) {
            throw new UsageException(MessageFormat.format(bundle.getString("error.verionArgs"), Joiner.on(", ").join(optList)));
        }
    }

    /**
     * Either returns the config unchanged so calls can be chained, or fails with the given
     * message, which the caller shows as a usage error.
     */
    protected static OptionalConfig required(String message, OptionalConfig config) throws UsageException {
        if (config.isPresent()) {
            return config;
        }
        throw new UsageException(message);
    }

    protected static OptionalConfig validate(String message, OptionalConfig config, Predicate<OptionalConfig> validator)
            throws UsageException {
        if (validator.apply(config)) {
            return config;
        }
        throw new UsageException(message);
    }

    protected String executionSyntax() {
        // Falls back from the system property to the environment variable to the class's simple
        // name. The last step is always present, so get never throws here.
        return OptionalConfig.systemProperty("cmdLineSyntax")
                .orEnv("APP_BASE_NAME")
                .or(getClass().getSimpleName())
                .get();
    }

    protected String usageFooter() {
        return "";
    }

    protected void extendedUsage(ExtendedUsageFormatter out) {
    }

    /**
     * Overrides must call super, because doInitialization and initialize test for help, version,
     * verbose and debug, and these are registered only here.
     */
    @OverridingMethodsMustInvokeSuper
    protected Options options() {
        Options options = new Options();
        options.addOption("?", HELP_OPT, false, bundle.getString("help.description"));
        options.addOption("V", VERSION_OPT, false, bundle.getString("version.description"));
        options.addOption("v", VERBOSE_OPT, false, bundle.getString("verbose.description"));
        // debug has no short form, which is why the option sorter also checks long names.
        options.addOption(null, DEBUG_OPT, false, bundle.getString("debug.description"));
        return options;
    }

    protected void initialize(CommandLine cmd) throws Exception {
        // debug wins over verbose. verbose raises the root logger only to INFO but the
        // com.garnorio loggers to DEBUG.
        if (cmd.hasOption(DEBUG_OPT)) {
            LogManager.getRootLogger().setLevel(Level.DEBUG);
        } else if (cmd.hasOption(VERBOSE_OPT)) {
            LogManager.getRootLogger().setLevel(Level.INFO);
            LogManager.getLogger("com.garnorio").setLevel(Level.DEBUG);
        }
    }

    protected abstract ExitStatus execute() throws Exception;

    @Override
    public void close() throws Exception {
        // subclasses may override
    }

    protected ExitStatus handleException(Exception exception) {
        return handleThrowable(exception);
    }

    /**
     * With debug logging on, a failure is logged once at debug level with its stack trace.
     * Otherwise only its message is logged, or its simple class name when the message is null or
     * empty, e.g. "NullPointerException".
     */
    private ExitStatus handleThrowable(Throwable throwable) {
        if (throwable instanceof AbortException) {
            logger.error(bundle.getString("error.aborted"));
        } else if (throwable instanceof OutOfMemoryError) {
            // Shows the JVM's maximum heap formatted by StringUtils.formatBytes, e.g. "2.0 GB".
            logger.error(MessageFormat.format(
                    bundle.getString("error.outOfMemory"),
                    StringUtils.formatBytes(Runtime.getRuntime().maxMemory())));
        } else if (logger.isDebugEnabled()) {
            logger.debug("Execution failed", throwable);
        } else {
            String message = throwable.getLocalizedMessage();
            if (Strings.isNullOrEmpty(message)) {
                message = throwable.getClass().getSimpleName();
            }
            logger.error(message);
        }
        return ExitStatus.forThrowable(throwable);
    }

    protected interface ExtendedUsageFormatter {

        void format(String pattern, Object... args);

        void setTab(int tab);
    }

    private static final String HELP_OPT = "help";

    private static final String VERSION_OPT = "version";

    private static final String VERBOSE_OPT = "verbose";

    private static final String DEBUG_OPT = "debug";

    private static final Logger logger = LoggerFactory.getLogger("ROOT");

    /**
     * Declared last but read only inside methods, so its late position in static initialization
     * does not matter. It reads the bundle com.garnorio.core.tool.ToolMessages.
     */
    private static final ResourceBundle bundle = messagesFor(com.garnorio.core.tool.Tool.class);
}
