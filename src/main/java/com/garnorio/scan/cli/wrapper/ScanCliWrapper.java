/*
 * Parses the wrapper's command line, works out the scheme, host, port, jar name and cache
 * directory, and then hands them to the JarFileManager, which caches the implementation jar and
 * runs its main class. Each connection setting is taken from the command line first, then from the
 * saved properties, then from a fixed default. The raw arguments are copied into originalArgs
 * before parsing. initialize may add a --baseDir pair to that copy, and execute sends the copy,
 * minus the wrapper-only options, to the implementation. execute relies on wrapperSettings having
 * been filled in by initialize.
 */
package com.garnorio.scan.cli.wrapper;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.PropertyFileUtils;
import com.garnorio.scan.cli.wrapper.tool.Tool;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.NamingSecurityException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanCliWrapper extends Tool {

    public static final String PROP_DOWNLOAD = "download";

    public static final String PROP_FILE = "file";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ScanCliWrapperSettings wrapperSettings = new ScanCliWrapperSettings();

    private final JarFileManager jarFileManager;

    private String[] originalArgs;

    private Properties storedProps = new Properties();

    public ScanCliWrapper() {
        jarFileManager = new JarFileManager();

        // The launcher name shown in usage text is chosen by platform: scan.cli.sh on Unix,
        // scan.cli.bat on Windows, and scan.cli otherwise.
        System.setProperty("cmdLineSyntax",
                OptionalConfig.defaultValue("scan.cli.sh").onUnix()
                        .or(OptionalConfig.defaultValue("scan.cli.bat").onWindows())
                        .or("scan.cli")
                        .get());
    }

    public static void main(String[] args) {
        try (ScanCliWrapper scan = new ScanCliWrapper()) {
            // The copy must be made before runWithStatus. Both updateArgsIfBaseDirectoryFound and
            // clientImplArgs read originalArgs, and a null array there would throw
            // NullPointerException.
            scan.copyArgs(args);
            System.exit(scan.runWithStatus(args));
        } catch (Exception e) {
            System.err.println("ScanCliWrapper.main: " + e);
        }
    }

    private void copyArgs(String[] args) {
        originalArgs = args;
    }

    public int runWithStatus(String[] args) {
        final int result = run(this, args).status();
        return result;
    }

    @Override
    protected Options options() {
        Options options = super.options();
        ResourceBundle messages = messagesFor(Tool.class);
        // OptionBuilder keeps its settings in static state until create() turns them into an
        // Option, so each loop pass must finish with create(). Each option's argument name and
        // description come from Tool's resource bundle, under the keys opt.argName and
        // opt.description.
        for (String opt : new String[] { "username", "password", "jarfilename", "cachedir" }) {
            OptionBuilder.withLongOpt(opt);
            OptionBuilder.withArgName(messages.getString(opt + ".argName"));
            OptionBuilder.withDescription(messages.getString(opt + ".description"));
            // As in the client implementation, --password takes no required value.
            if (opt.equals("password")) {
                OptionBuilder.hasOptionalArg();
            } else {
                OptionBuilder.hasArg();
            }
            options.addOption(OptionBuilder.create());
        }
        return options;
    }

    @Override
    protected void initialize(CommandLine line) throws Exception {
        PropertyFileUtils propertyFileUtils = new PropertyFileUtils();
        // The saved properties are loaded before the get*Option calls below, because host, port
        // and scheme fall back to storedProps when the command line lacks them.
        storedProps = propertyFileUtils.getSavedProperties();
        updateArgsIfBaseDirectoryFound(propertyFileUtils);

        // When there is no parsed line, the base initialization and setCommandLine are skipped. In
        // that case username, password, jar name and cache directory take their defaults.
        if (line != null) {
            super.initialize(line);
            wrapperSettings.setCommandLine(line);
        }

        // Arguments used by the wrapper and those that are still needed by the client impl should be initialized here, even though
        // Some are not really "wrapper only" args since we still need to keep track of them
        wrapperSettings.setScheme(getSchemeOption(line));
        wrapperSettings.setHost(getHostOption(line));
        wrapperSettings.setPort(getPortOption(line));
        wrapperSettings.setUsername(getUsernameOption(line));
        wrapperSettings.setPassword(getPasswordOption(line));
        wrapperSettings.setJarFileName(getJarFileNameOption(line));
        wrapperSettings.setCacheDir(getCacheDirOption(line));
    }

    private void updateArgsIfBaseDirectoryFound(PropertyFileUtils propertyFileUtils) {
        OptionalConfig installedBaseDir = propertyFileUtils.getInstalledBaseDir();
        if (installedBaseDir.isPresent()) {
            // The array grows by two and --baseDir and its value go at the end. For example,
            // ["--host","h"] becomes ["--host","h","--baseDir",dir].
            originalArgs = Arrays.copyOf(originalArgs, originalArgs.length + 2);

            originalArgs[originalArgs.length - 2] = "--baseDir";
            originalArgs[originalArgs.length - 1] = installedBaseDir.get();
        }
    }

    protected String getCacheDirOption(CommandLine line) {
        OptionalConfig cacheDirOption = line == null ? OptionalConfig.absent() : OptionalConfig.option(line, "cachedir");
        return cacheDirOption.or("cache").get();
    }

    protected String getJarFileNameOption(CommandLine line) {
        OptionalConfig jarFileNameOption = line == null ? OptionalConfig.absent() : OptionalConfig.option(line, "jarfilename");
        return jarFileNameOption.or("scan.cli.impl-standalone.jar").get();
    }

    protected String getPasswordOption(CommandLine line) {
        OptionalConfig passwordOption = line == null ? OptionalConfig.absent() : OptionalConfig.option(line, "password");
        // If --password is absent, or there is no command line, the value is "none". The username
        // below works the same way.
        return passwordOption.or("none").get();
    }

    protected String getUsernameOption(CommandLine line) {
        OptionalConfig usernameOption = line == null ? OptionalConfig.absent() : OptionalConfig.option(line, "username");
        return usernameOption.or("none").get();
    }

    protected String getPortOption(CommandLine line) {
        // The command line comes first, then storedProps, then the default. With no --port and no
        // stored port, the result is "8080".
        return OptionalConfig.option(line, "port").or(OptionalConfig.property(storedProps, "port")).or("8080").get();
    }

    protected String getHostOption(CommandLine line) {
        return OptionalConfig.option(line, "host").or(OptionalConfig.property(storedProps, "host")).or("localhost").get();
    }

    protected String getSchemeOption(CommandLine line) {
        return OptionalConfig.option(line, "scheme").or(OptionalConfig.property(storedProps, "scheme")).or("http").get();
    }

    @Override
    protected ExitStatus execute() throws Exception {
        logger.info("Start wrapper: {}...", wrapperSettings);

        // make configuration call to the JarFileManager
        jarFileManager.configure(wrapperSettings.getScheme(), wrapperSettings.getHost(), wrapperSettings.getPort(),
                wrapperSettings.getJarFileName(), wrapperSettings.getCacheDir());
        // The implementation gets the rebuilt original arguments, not the parsed line. This way it
        // sees its own options, plus any --baseDir added in initialize.
        jarFileManager.runMainClass(clientImplArgs());

        logger.info("Wrapper done.");

        return ExitStatus.SUCCESS;
    }

    /** The original arguments without the wrapper-only options, which the client implementation does not know. */
    private String[] clientImplArgs() {
        List<String> args = new ArrayList<>();
        // When a wrapper-only flag is found, i++ skips the value after it too. For example,
        // ["--host","h","--cachedir","c","x"] becomes ["--host","h","x"]. If a flag comes last,
        // the loop just ends.
        for (int i = 0; i < originalArgs.length; i++) {
            if (originalArgs[i].equals("--jarfilename") || originalArgs[i].equals("--cachedir")) {
                i++;
            } else {
                args.add(originalArgs[i]);
            }
        }
        return args.toArray(new String[0]);
    }

    @Override
    protected ExitStatus handleException(Exception ex) {
        ExitStatus result = super.handleException(ex);
        // A result that is already SOFTWARE is kept. Otherwise only the direct cause is checked,
        // and a security, naming-security or unknown-host cause turns the result into SOFTWARE.
        if (result != ExitStatus.SOFTWARE) {
            if (ex.getCause() != null) {
                Throwable cause = ex.getCause();
                if (cause instanceof SecurityException) {
                    result = ExitStatus.SOFTWARE;
                } else if (cause instanceof NamingSecurityException) {
                    result = ExitStatus.SOFTWARE;
                } else if (cause instanceof UnknownHostException) {
                    result = ExitStatus.SOFTWARE;
                }
            }
        }
        return result;
    }

}
