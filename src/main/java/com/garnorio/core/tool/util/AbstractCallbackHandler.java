/*
 * Dispatches JAAS callbacks to one protected method per standard callback type, each of which
 * rejects its callback unless a subclass overrides it. The nested default handler overrides all
 * six so that every callback is answered without user input. handle walks the array in order and
 * stops at the first rejected or unknown callback by throwing, so the callbacks before it have
 * already been answered and those after it are not.
 */
package com.garnorio.core.tool.util;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.LoggerFactory;

/**
 * A {@link CallbackHandler} that hands each callback to the method for its type; by default every type is
 * unsupported.
 */
public abstract class AbstractCallbackHandler implements CallbackHandler {

    /**
     * Answers every callback without asking: with the default name, text or choice, no password, and messages
     * logged.
     */
    public static class DefaultCallbackHandler extends AbstractCallbackHandler {
        @Override
        protected void handleNameCallback(NameCallback callback) throws IOException, UnsupportedCallbackException {
            // Accepts the default name, which is null when the callback was created without one.
            callback.setName(callback.getDefaultName());
        }

        @Override
        protected void handleTextInputCallback(TextInputCallback callback)
                throws IOException, UnsupportedCallbackException {
            // Accepts the default text, which is null when none was given.
            callback.setText(callback.getDefaultText());
        }

        @Override
        protected void handlePasswordCallback(PasswordCallback callback)
                throws IOException, UnsupportedCallbackException {
            // The login module then reads null from getPassword instead of a password.
            callback.setPassword(null);
        }

        @Override
        protected void handleTextOutputCallback(TextOutputCallback callback)
                throws IOException, UnsupportedCallbackException {
            // Only INFORMATION messages log at info level; WARNING and ERROR messages both log at
            // warn.
            if (callback.getMessageType() == TextOutputCallback.INFORMATION) {
                LoggerFactory.getLogger(getClass()).info(callback.getMessage());
            } else {
                LoggerFactory.getLogger(getClass()).warn(callback.getMessage());
            }
        }

        @Override
        protected void handleChoiceCallback(ChoiceCallback callback) throws IOException, UnsupportedCallbackException {
            // Makes a single selection, the default index, even when the callback allows several.
            callback.setSelectedIndex(callback.getDefaultChoice());
        }

        @Override
        protected void handleConfirmationCallback(ConfirmationCallback callback)
                throws IOException, UnsupportedCallbackException {
            // The default option is in the same terms setSelectedIndex expects, either an option
            // constant such as YES or OK or an index into the supplied options.
            callback.setSelectedIndex(callback.getDefaultOption());
        }
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // A null array throws NullPointerException here; a null element matches no type and
        // reaches the unsupported case.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                handleNameCallback((NameCallback) callback);
            } else if (callback instanceof TextInputCallback) {
                handleTextInputCallback((TextInputCallback) callback);
            } else if (callback instanceof PasswordCallback) {
                handlePasswordCallback((PasswordCallback) callback);
            } else if (callback instanceof TextOutputCallback) {
                handleTextOutputCallback((TextOutputCallback) callback);
            } else if (callback instanceof ChoiceCallback) {
                handleChoiceCallback((ChoiceCallback) callback);
            } else if (callback instanceof ConfirmationCallback) {
                handleConfirmationCallback((ConfirmationCallback) callback);
            } else {
                // Any other callback type, including one defined by the application, ends handling
                // with this exception naming the callback.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Rejecting by default means a subclass supports only the callback types whose methods it
     * overrides.
     */
    protected void handleNameCallback(NameCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    protected void handleTextInputCallback(TextInputCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    protected void handlePasswordCallback(PasswordCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    protected void handleTextOutputCallback(TextOutputCallback callback)
            throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    protected void handleChoiceCallback(ChoiceCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    protected void handleConfirmationCallback(ConfirmationCallback callback)
            throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }
}
