/*
 * Single-method sink for setup and daemon diagnostic lines.
 */
package xyz.jallevex;

public interface DiagnosticLogger {
    void log(String line);
}
