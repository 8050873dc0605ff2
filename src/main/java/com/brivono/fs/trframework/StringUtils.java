/*
 * Treats null and zero-length strings alike as empty.
 */
package com.brivono.fs.trframework;

final class StringUtils {
    static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
