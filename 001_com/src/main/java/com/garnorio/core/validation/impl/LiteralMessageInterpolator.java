/*
 * Returns every constraint message template as is, with no parameter substitution or locale
 * lookup, in both interpolate variants.
 */
package com.garnorio.core.validation.impl;

import java.util.Locale;

import javax.validation.MessageInterpolator;

public class LiteralMessageInterpolator implements MessageInterpolator {

    @Override
    public String interpolate(final String messageTemplate, final Context context, final Locale locale) {
	return messageTemplate;
    }

    @Override
    public String interpolate(final String messageTemplate, final Context context) {
	return messageTemplate;
    }

}
