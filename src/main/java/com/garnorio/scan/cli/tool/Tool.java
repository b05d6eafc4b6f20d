/*
 * Base for command-line tools: run() parses arguments against the options a subclass declares,
 * calls initialize, then execute, and turns the outcome into an ExitStatus. Parse errors and help
 * requests print usage to standard error and end with USAGE, other initialization errors give
 * SOFTWARE, and failures during execution or close go through handleException. A timed finish
 * message is always logged and echoed to standard output.
 */
package com.garnorio.scan.cli.tool;

import static com.garnorio.scan.cli.tool.ExitStatus.FAILURE;
import static com.garnorio.scan.cli.tool.ExitStatus.SOFTWARE;
import static com.garnorio.scan.cli.tool.ExitStatus.SUCCESS;
import static com.garnorio.scan.cli.tool.ExitStatus.USAGE;
import static com.garnorio.scan.cli.tool.OptionalConfig.systemProperty;

import com.google.common.base.Stopwatch;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Tool implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger("ROOT");

    private static final String NEWLINE = System.lineSeparator();

    private static final ResourceBundle bundle = messagesFor(Tool.class);

    private static final String HELP_OPT = "help";

    private static final String VERBOSE_OPT = "verbose";

    /**
     * The bundle base name is the class's fully qualified name plus "Messages", so Tool itself
     * loads com.garnorio.scan.cli.tool.ToolMessages.
     */
    protected static ResourceBundle messagesFor(Class<? extends Tool> commandType) {
        return ResourceBundle.getBundle(commandType.getName() + "Messages");
    }

    protected static <T extends Tool> ExitStatus run(T command, String[] args) {
        Stopwatch runStopwatch = Stopwatch.createStarted();
        ExitStatus status = FAILURE;
        try {
            // A null command is reported as SOFTWARE without parsing any arguments.
            if (command == null) {
                status = SOFTWARE;
            } else {
                status = doInitialization(command, args);
                if (status == SUCCESS) {
                    status = doExecution(command);
                }
            }
        } finally {
            // Runs in finally, so the elapsed time and status are reported even when an Error
            // escapes the steps.
            String result = String.format(bundle.getString("info.finishedMessage"), runStopwatch.stop(), status);
            logger.info(result);
            System.out.println(NEWLINE + result + NEWLINE);
        }
        return status;
    }

    private static ExitStatus doInitialization(Tool command, String[] args) {
        Options options = command.options();
        try {
            CommandLine cmd = new PosixParser().parse(options, args);
            if (cmd.hasOption(HELP_OPT)) {
                doUsage(command, options, null);
                // Asking for help still ends the run with USAGE, and initialize is not called.
                return USAGE;
            }
            command.initialize(cmd);
        } catch (ParseException e) {
            doUsage(command, options, e);
            return USAGE;
        } catch (Exception e) {
            logger.error(bundle.getString("error.initialization"), e);
            return SOFTWARE;
        }
        return SUCCESS;
    }

    private static ExitStatus doExecution(Tool command) {
        // Try-with-resources closes the command after execute, and an exception thrown by close is
        // caught below just like one from execute.
        try (Tool cmd = command) {
            return cmd.execute();
        } catch (RuntimeException e) {
            // A runtime exception wrapping another Exception is unwrapped, so a wrapped
            // IOException maps through the I/O rules; if the cause is an Error or missing, the
            // outer exception is kept.
            Throwable t = e.getCause();
            return command.handleException(t instanceof Exception ? (Exception)t : e);
        } catch (Exception e) {
            return command.handleException(e);
        }
    }

    private static void doUsage(Tool command, Options options, ParseException failure) {
        PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err, Charset.defaultCharset()), true);
        int width = 74;
        String syntaxPrefix = bundle.getString("syntaxPrefix");
        String longOptPrefix = " --";
        String cmdLineSyntax = command.executionSyntax() + bundle.getString("syntaxSuffix");
        String header = System.getProperty("line.separator") + bundle.getString("header");
        int leftPad = 1;
        int descPad = 2;
        String footer = "";
        HelpFormatter formatter = new HelpFormatter();
        formatter.setSyntaxPrefix(syntaxPrefix);
        formatter.setLongOptPrefix(longOptPrefix);
        if (failure != null) {
            // The parse failure's message is printed above the help text, wrapped to the same
            // width.
            formatter.printWrapped(err, width, failure.getLocalizedMessage());
        }
        formatter.printHelp(err, width, cmdLineSyntax, header, options, leftPad, descPad, footer);
    }

    protected String executionSyntax() {
        // The cmdLineSyntax system property overrides the default, which is the concrete class's
        // simple name.
        return systemProperty("cmdLineSyntax").or(getClass().getSimpleName()).get();
    }

    protected Options options() {
        // Subclasses that override this keep help and verbose only by adding to the set returned
        // here.
        Options options = new Options();
        options.addOption("?", HELP_OPT, false, bundle.getString("help.description"));
        options.addOption("v", VERBOSE_OPT, false, bundle.getString("verbose.description"));
        return options;
    }

    protected void initialize(CommandLine cmd) throws Exception {
        // Sets the log4j root level for the whole process, DEBUG with verbose and ERROR otherwise;
        // subclasses that override initialize keep this only by calling super.
        if (cmd.hasOption(VERBOSE_OPT)) {
            LogManager.getRootLogger().setLevel(Level.DEBUG);
        } else {
            LogManager.getRootLogger().setLevel(Level.ERROR);
        }
    }

    protected abstract ExitStatus execute() throws Exception;

    @Override
    public void close() throws Exception {
    }

    protected ExitStatus handleException(Exception exception) {
        // The stack trace is logged only at debug level; the error line carries just the message.
        if (logger.isDebugEnabled()) {
            logger.debug("Execution failed", exception);
        }
        logger.error(exception.getLocalizedMessage());
        return ExitStatus.forException(exception);
    }

}
