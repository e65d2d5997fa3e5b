/*
 * Wraps a string in double or single quote characters, returning null for null input rather than
 * quoting it into text.
 */
package com.amplifyframework.util;

import androidx.annotation.Nullable;

public final class Quotes {
    @Nullable
    public static String wrapInDouble(@Nullable String unquoted) {
        if (unquoted == null) {
            return null;
        }
        return "\"" + unquoted + "\"";
    }

    @Nullable
    public static String wrapInSingle(@Nullable String unquoted) {
        if (unquoted == null) {
            return null;
        }
        return "'" + unquoted + "'";
    }
}
