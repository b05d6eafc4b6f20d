/*
 * Answers name, text, password, output and choice callbacks by prompting the user. One instance is
 * built at class load: it wraps System.console() when there is one, and otherwise uses a fallback
 * subclass that reads System.in, writes System.out and cannot mask passwords. The callback
 * handlers do all their I/O through format, readLine and readPassword, which the fallback
 * overrides, so the same callback logic runs against either source. Choice callbacks redraw a
 * numbered menu and toggle entries in an ordered set. The loop ends on an empty line or end of
 * input, or after the first valid pick when only one selection is allowed.
 */
package com.garnorio.core.tool.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A {@link javax.security.auth.callback.CallbackHandler} that uses the system {@link Console}.
 */
public class ConsoleCallbackHandler extends AbstractCallbackHandler.DefaultCallbackHandler {
    /**
     * System.console() returns null when the JVM has no interactive console, for example when
     * input or output is redirected, and that case selects the fallback.
     */
    private static final ConsoleCallbackHandler INSTANCE = System.console() != null ? new ConsoleCallbackHandler(
            System.console()) : new FallbackConsoleCallbackHandler();

    private final Console console;

    private ConsoleCallbackHandler(Console console) {
        this.console = Preconditions.checkNotNull(console);
    }

    /**
     * Creates a handler without a console; used by the fallback handler.
     */
    protected ConsoleCallbackHandler() {
        // Leaves console null, so any subclass using this constructor must override format,
        // readLine and readPassword, because the base versions dereference console.
        this.console = null;
    }

    /**
     * Retrieves a singleton callback handler for the system console.
     *
     * @return the console callback handler
     */
    public static ConsoleCallbackHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A fallback handler that is used when the console is not available.
     *
     */
    private static final class FallbackConsoleCallbackHandler extends ConsoleCallbackHandler {
        /**
         * This private class is only instantiated for INSTANCE, so this one reader serves every
         * read.
         */
        private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        @Override
        protected void format(String message) {
            // A null message prints as an empty line.
            System.out.format("%s", Strings.nullToEmpty(message));
            System.out.format("%n");
        }

        @Override
        protected String readLine(String prompt) {
            if (prompt != null) {
                // No newline follows the prompt, so the answer is typed on the same line.
                System.out.format("%s", cleanPrompt(prompt));
            }
            try {
                // Returns null at end of input, which the callbacks treat as no answer.
                return reader.readLine();
            } catch (IOException e) {
                // Wrapped unchecked because the overridden signature declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected char[] readPassword(String prompt) {
            // Printed on every call because the typed password will echo.
            format("WARNING! UNABLE TO MASK PASSWORD INPUT!");
            String line = readLine(prompt);
            return line != null ? line.toCharArray() : null;
        }
    }

    protected void format(@Nullable String message) {
        // The message is passed as an argument to "%s", so percent signs in it are not read as
        // format specifiers.
        console.format("%s", Strings.nullToEmpty(message));
        console.format("%n");
    }

    /**
     * Cleans a prompt so that it ends in ':'.
     *
     * @param prompt
     *            the prompt to potentially clean
     * @return the cleaned prompt
     */
    protected String cleanPrompt(String prompt) {
        // The trim is only for the test: "Password" becomes "Password: ", while "Password:" and
        // "Name: " stay unchanged.
        return prompt.trim().endsWith(":") ? prompt : prompt + ": ";
    }

    /**
     * Reads a single line of text from the console.
     *
     * @param prompt
     *            the prompt to use
     * @return the input string
     * @see Console#readLine(String, Object...)
     * @see Console#readLine()
     */
    @Nullable
    protected String readLine(@Nullable String prompt) {
        return prompt != null ? console.readLine("%s", cleanPrompt(prompt)) : console.readLine();
    }

    /**
     * Reads a password or passphrase.
     *
     * @param prompt
     *            a prompt for the password
     * @return a character array containing the password or passphrase
     * @see Console#readPassword(String, Object...)
     * @see Console#readPassword()
     */
    @Nullable
    protected char[] readPassword(@Nullable String prompt) {
        // Console.readPassword disables echo while reading.
        return prompt != null ? console.readPassword("%s", cleanPrompt(prompt)) : console.readPassword();
    }

    /**
     * Reads a name using the {@link #readLine(String)} method.
     */
    @Override
    protected final void handleNameCallback(NameCallback callback) throws IOException, UnsupportedCallbackException {
        String name = readLine(callback.getPrompt());

        // A null name means end of input; handling then defers to the superclass.
        if (name != null) {
            callback.setName(name);
        } else {
            super.handleNameCallback(callback);
        }
    }

    @Override
    protected final void handleTextInputCallback(TextInputCallback callback) throws IOException,
            UnsupportedCallbackException {
        String text = readLine(callback.getPrompt());

        if (text != null) {
            callback.setText(text);
        } else {
            super.handleTextInputCallback(callback);
        }
    }

    @Override
    protected final void handlePasswordCallback(PasswordCallback callback) throws IOException,
            UnsupportedCallbackException {
        // Echoed passwords are read as a plain line. A null line sets a null password.
        if (callback.isEchoOn()) {
            String line = readLine(callback.getPrompt());
            callback.setPassword(line != null ? line.toCharArray() : null);
        } else {
            callback.setPassword(readPassword(callback.getPrompt()));
        }
    }

    @Override
    protected final void handleTextOutputCallback(TextOutputCallback callback) throws IOException,
            UnsupportedCallbackException {
        format(callback.getMessage());
    }

    @Override
    protected void handleChoiceCallback(ChoiceCallback callback) throws IOException, UnsupportedCallbackException {
        // Insertion order makes getFirst return the earliest remaining pick and keeps
        // setSelectedIndexes in the order the choices were made.
        Set<Integer> selections = new LinkedHashSet<>();

        // With zero or one choice nothing is asked, selections stays empty, and the default choice
        // is used.
        if (callback.getChoices().length > 1) {
            format(callback.getPrompt());

            // The menu is rebuilt on every pass so the markers show the current selections.
            for (String answer = readLine(choicePrompt(callback, selections)); (answer != null) && !answer.isEmpty(); answer = readLine(choicePrompt(
                    callback, selections))) {
                try {
                    // The input is one-based: "2" becomes index 1. "0" gives -1, and
                    // checkElementIndex throws IndexOutOfBoundsException. "abc" throws
                    // NumberFormatException. Both are caught below, so the loop asks again.
                    // Entering the same number twice deselects it.
                    toggle(selections,
                            Preconditions.checkElementIndex(Integer.parseInt(answer) - 1, callback.getChoices().length));

                    if (!callback.allowMultipleSelections()) {
                        break;
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    format("Please enter a valid selection number");
                }
            }
        }

        // If multiple selection is allowed but nothing was picked, the default choice is used as a
        // single index.
        if (callback.allowMultipleSelections() && !selections.isEmpty()) {
            callback.setSelectedIndexes(Ints.toArray(selections));
        } else {
            callback.setSelectedIndex(Iterables.getFirst(selections, callback.getDefaultChoice()));
        }
    }

    private static <T> void toggle(Set<T> set, T element) {
        // add returns false when the element is already present, so it is removed instead.
        if (!set.add(element)) {
            set.remove(element);
        }
    }

    /**
     * Builds a prompt for a choice callback.
     */
    private static String choicePrompt(ChoiceCallback callback, Set<Integer> selections) {
        List<String> items = new ArrayList<>();
        int maxLength = 0;
        // Parentheses mark selected items and brackets mark unselected ones. With choices a and b
        // and selection {1}, this gives "[1] a" and "(2) b".
        String selectedItem = "(%d) %s";
        String unselectedItem = "[%d] %s";

        for (int i = 0; i < callback.getChoices().length; i++) {
            String item = String.format(selections.contains(i) ? selectedItem : unselectedItem, i + 1,
                    callback.getChoices()[i]);
            items.add(item);
            maxLength = Math.max(item.length(), maxLength);
        }

        // 3 columns
        String startPattern = "%-" + maxLength + "s  ";
        String endPattern = "%s%n";
        StringBuilder choiceMenu = new StringBuilder();

        // Every item but the last is written here. Each third item ends its row with a newline,
        // and the rest are padded to maxLength plus two spaces. With five items, items 1, 2 and 4
        // are padded and item 3 ends the row.
        for (int i = 0; i < (items.size() - 1); i++) {
            choiceMenu.append(String.format((i + 1) % 3 != 0 ? startPattern : endPattern, items.get(i)));
        }

        // Only called with more than one choice, so items is never empty here.
        choiceMenu.append(Iterables.getLast(items));
        choiceMenu.append(String.format("%nEnter selection"));

        if (callback.allowMultipleSelections()) {
            // The accept hint appears only once every choice is selected.
            if (selections.size() == callback.getChoices().length) {
                choiceMenu.append(" (hit enter to accept selections)");
            }
        } else {
            // The default is shown one-based, so a default of 0 prints " [1]".
            choiceMenu.append(String.format(" [%d]", callback.getDefaultChoice() + 1));
        }

        return choiceMenu.append(": ").toString();
    }
}
