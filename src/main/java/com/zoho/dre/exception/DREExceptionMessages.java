/*
 * Errors that a DREException can carry; each constant's name selects its text, so renaming one
 * breaks the lookup.
 */
package com.zoho.dre.exception;

/** Each name is a key of MessageResources.properties. */
public enum DREExceptionMessages {
    NO_CONNECTION_EXISTS,
    CONNECTION_AUTHENTICATED,
    CONNECTION_NOT_AUTHENTICATED,
    USER_VALIDATION_ERROR,
    INVALID_USER
}
