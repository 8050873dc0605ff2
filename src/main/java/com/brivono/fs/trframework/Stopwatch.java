/*
 * Measures wall-clock milliseconds between start and stop; elapsed stays 0 until stop is called.
 */
package com.brivono.fs.trframework;

final class Stopwatch {
    private long started, elapsed;

    void start() { started = System.currentTimeMillis(); }
    void stop() { elapsed = System.currentTimeMillis() - started; }
    long getElapsedMillis() { return elapsed; }
}
