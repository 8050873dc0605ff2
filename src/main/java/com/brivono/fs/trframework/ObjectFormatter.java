/*
 * Formats objects for debug output by reflection and compares them null-safely.
 */
package com.brivono.fs.trframework;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

final class ObjectFormatter {
    /** The class name and the instance fields. */
    static String toDebugString(Object o) {
        // Null and TRError use String.valueOf and skip the field listing.
        if (o == null || o instanceof TRError)
            return String.valueOf(o);
        StringBuilder b = new StringBuilder(o.getClass().getSimpleName());
        // Only fields declared by the object's own runtime class are listed, not inherited ones.
        for (Field f : o.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                Object v = f.get(o);
                // Byte arrays print their elements; other values use their own toString.
                b.append(' ').append(f.getName()).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v) : v);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return b.toString();
    }

    static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); }
}
