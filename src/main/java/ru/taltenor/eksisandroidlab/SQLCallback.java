/*
 * Implementors receive progress reports as double values through a single callback method.
 */
package ru.taltenor.eksisandroidlab;

public interface SQLCallback {
    void onProgress(double progress);
}
