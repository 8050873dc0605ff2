/*
 * Copies length bytes from src at srcPos into dst at dstPos with System.arraycopy.
 */
package com.brivono.fs.trframework;

final class ByteArrayUtils {
    static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
