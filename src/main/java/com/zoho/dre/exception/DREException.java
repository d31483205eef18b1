/*
 * Exception whose text comes from the MessageResources bundle: the enum name is the key, looked up
 * with the default locale on every getMessage call, then filled by MessageFormat so that {0} takes
 * the first argument.
 */
package com.zoho.dre.exception;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DREException extends Exception {

    private final DREExceptionMessages exceptionMessage;
    private final String[] arguments;

    public DREException(DREExceptionMessages exceptionMessage, String... arguments) {
        super(exceptionMessage.name());
        this.exceptionMessage = exceptionMessage;
        this.arguments = arguments;
    }

    @Override
    public String getMessage() {
        // A key missing from the bundle makes getMessage throw MissingResourceException.
        String text = ResourceBundle.getBundle("MessageResources").getString(exceptionMessage.name());
        return MessageFormat.format(text, (Object[]) arguments);
    }
}
