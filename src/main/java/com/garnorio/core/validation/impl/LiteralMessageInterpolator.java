/*
 * Returns every constraint message template untouched, with or without a locale, so no placeholder
 * in it is ever resolved.
 */
package com.garnorio.core.validation.impl;

import java.util.Locale;

import javax.validation.MessageInterpolator;

public class LiteralMessageInterpolator implements MessageInterpolator {

    @Override
    public String interpolate(String messageTemplate, Context context, Locale locale) {
        return messageTemplate;
    }

    @Override
    public String interpolate(String messageTemplate, Context context) {
        return messageTemplate;
    }

}
