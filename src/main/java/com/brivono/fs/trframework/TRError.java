/*
 * Carries an error kind from TRFrameworkError, an optional message and a map of extra values. The
 * factory methods prefix the message with the operation or parameter name, for example "room:
 * missing". with(...) attaches values in a chain. The static checks and isIgnorableError sort
 * errors by kind, so callers can tell authorization, credential and already-done failures apart.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;

/** An error the framework reports: its kind, a message and additional values by key. */
public class TRError {
    public final TRFrameworkError code;
    public final String message;
    private final HashMap<String, Object> additionalInfo = new HashMap<>();

    public TRError(TRFrameworkError code) { this(code, (String) null); }
    /**
     * String.valueOf turns a null exception into the text "null", so this constructor never leaves
     * the message null.
     */
    public TRError(TRFrameworkError code, Exception ex) { this(code, String.valueOf(ex)); }

    public TRError(TRFrameworkError code, String message) {
        this.code = code;
        this.message = message;
    }

    static TRError invalidOperation(String operation, String message) {
        return new TRError(TRFrameworkError.TRFrameworkErrorInvalidOperation, operation + ": " + message);
    }

    static TRError invalidParameter(String parameter, String message) {
        return new TRError(TRFrameworkError.TRFrameworkErrorInvalidParameter, parameter + ": " + message);
    }

    static TRError generalError(String message) {
        return new TRError(TRFrameworkError.TRFrameworkErrorGeneral, message);
    }

    /**
     * Returns the same error so calls can be chained; a repeated key overwrites its earlier value.
     */
    TRError with(String key, Object value) {
        additionalInfo.put(key, value);
        return this;
    }

    /**
     * Null when the key is absent or holds a non-number; an Integer 5 comes back as 5L.
     */
    public Long getAdditionalInfoLong(String key) {
        Object value = additionalInfo.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    static boolean isAuthorizationError(TRError error) {
        return error.code == TRFrameworkError.TRFrameworkErrorNotAuthorized;
    }

    static boolean isCredentialError(TRError error) {
        return error.code == TRFrameworkError.TRFrameworkErrorCredentialInvalid;
    }

    /** The work was done before, so an install can go on. */
    boolean isIgnorableError() { return code == TRFrameworkError.TRFrameworkErrorAlreadyExists; }

    @Override
    public String toString() { return message == null ? code.name() : code + ": " + message; }
}
