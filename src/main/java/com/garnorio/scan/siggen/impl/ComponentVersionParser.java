/*
 * Reduces a path or file name to its trailing name and splits that name into a component, an
 * optional module and a version, all lowercased. parse strips the name first and then runs three
 * independent regexes over the stripped text. componentMatch strips another name the same way and
 * checks it against a component that parse already produced. The only state is the compiled static
 * patterns.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.scan.siggen.api.ComponentVersion;
import com.garnorio.scan.siggen.api.IComponentVersionParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses component, module and version information out of file names.
 */
@Immutable
public final class ComponentVersionParser implements IComponentVersionParser {

    /**
     * This pattern is used with find and is anchored at the end, so the match is the run of
     * allowed characters after the last character outside that set, such as a slash. Group 4 keeps
     * that run without an optional apache, org.apache. or commons prefix. Example:
     * /tmp/commons-lang3-3.4.jar gives lang3-3.4.jar.
     */
    private static final String fileNamePatStr =
            "([Aa][pP][aA][Cc][Hh][Ee]\\-?\\.?)?(org\\.apache\\.)?([Cc][Oo][mM][Mm][Oo][Nn][Ss][\\.-])?([A-z0-9.-]*)(#)?$";

    /**
     * Group 1 is a digit-bounded run after the first separator that is followed by a digit. The
     * dot before the trailing part matches any character. Example: spring-core-4.3.jar gives 4.3,
     * because the earlier -core fails the leading digit requirement.
     */
    private static final String versionPatStr = "[-.]+([0-9][0-9._-]*[0-9]).[A-z0-9.-]*$";
    private static final String compPatStr = "^[A-Za-z0-9]*";

    /**
     * Group 3 is the second token, but only when it starts with a letter. spring-core-4.3.jar
     * gives core, while lang3-3.4.jar has a digit after its first separator and so yields no
     * module.
     */
    private static final String modulePatStr = "((^[a-zA-Z0-9]*)[-_\\.]+([a-zA-Z]+[a-zA-Z0-9]*).([a-zA-Z0-9]+)+)";

    private static final Pattern versionPattern = Pattern.compile(versionPatStr);
    private static final Pattern componentPattern = Pattern.compile(compPatStr);
    private static final Pattern fileNamePattern = Pattern.compile(fileNamePatStr);
    private static final Pattern modulePattern = Pattern.compile(modulePatStr);

    @Override
    public boolean componentMatch(ComponentVersion componentVersion, String realComponent) {
        // The component text is used as regex source, not as a literal. The other name is
        // lowercased and stripped the same way parse strips its input, so in the usual case this
        // is a substring search.
        Pattern transientPattern = Pattern.compile(".*" + componentVersion.getComponent() + ".*");
        return transientPattern.matcher(getParsedFileName(realComponent.toLowerCase())).find();
    }

    @Override
    public ComponentVersion parse(String fileName) {

        // A null name is treated as empty, which strips to an empty string and yields a null
        // component, version and module.
        String newFileName = getParsedFileName(fileName == null ? "" : fileName);

        String component = doComponent(newFileName);
        String version = doVersion(newFileName);
        String module = doModule(newFileName);

        return new ComponentVersion(component, module, version, newFileName);
    }

    private String doModule(String newFileName) {

        Matcher moduleMatcher = modulePattern.matcher(newFileName);

        if (moduleMatcher.find()) {
            String match = getMatch(newFileName, moduleMatcher);
            // Running the pattern again on the matched text with a group reference replaces the
            // whole match with group 3 alone.
            return match.replaceAll(modulePatStr, "$3").toLowerCase();
        }

        return null;
    }

    private String getParsedFileName(String filename) {
        Matcher fileNameMatcher = fileNamePattern.matcher(filename.toLowerCase());

        if (fileNameMatcher.find()) {
            String match = getMatch(filename.toLowerCase(), fileNameMatcher);
            return match.replaceAll(fileNamePatStr, "$4");
        }

        return "file not parsible: " + filename;
    }

    private String doVersion(String pNewFileName) {
        final String tempFileName = pNewFileName.toLowerCase();

        Matcher versionMatcher = versionPattern.matcher(tempFileName);

        if (versionMatcher.find()) {
            String match = getMatch(tempFileName, versionMatcher);
            return match.replaceAll(versionPatStr, "$1").toLowerCase();
        }

        return null;
    }

    private String doComponent(String pNewFileName) {

        final String tempFileName = pNewFileName.toLowerCase();

        Matcher componentMatcher = componentPattern.matcher(tempFileName);

        if (componentMatcher.find()) {
            String match = getMatch(tempFileName, componentMatcher);
            // The component pattern can match an empty string, for example when the name starts
            // with a separator, and that case is reported as null rather than as an empty string.
            if (!StringUtils.isEmpty(match)) {
                return match.toLowerCase();
            }
        }

        return null;
    }

    /**
     * The start and end offsets come from a matcher run on lowercased text, and every caller
     * passes that same lowercased text, so the offsets line up.
     */
    private String getMatch(String source, Matcher match) {
        return source.toLowerCase().substring(match.start(), match.end());
    }
}
