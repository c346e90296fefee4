/*
 * Builds a plain-text failure report one line at a time. It starts with an app and runtime header,
 * then the Android release, API level and device, then free storage, the failed step and the
 * error. Any last output lines follow, each indented by two spaces, and a logcat command closes
 * the report. Every caller-supplied string goes through orUnknown, so a missing field never breaks
 * the layout.
 */
package xyz.jallevex;

import java.util.List;

// Assembles a copyable bootstrap failure report from environment metadata, the failed step and the
// last output lines.
final class BootstrapReport {
    private BootstrapReport() {}

    static String format(String version, String shortHash, String androidRelease, int sdk,
                         String manufacturer, String model, long freeBytes,
                         int step, int totalSteps, String title, String message,
                         List<String> lastOutput) {
        StringBuilder report = new StringBuilder(512);
        report.append("Private Provider bootstrap failure\n");
        report.append("app ").append(orUnknown(version)).append(" · runtime ").append(orUnknown(shortHash)).append('\n');
        report.append("Android ").append(orUnknown(androidRelease)).append(" (API ").append(sdk).append(") · ")
            .append(orUnknown(manufacturer)).append(" · ").append(orUnknown(model)).append('\n');
        // Free space in MiB.
        report.append("free storage: ").append(freeBytes > 0 ? freeBytes >> 20 : 0).append(" MB\n");
        // A step of zero or below is reported as unknown rather than as, say, "0 of 7".
        if (step > 0) report.append("failed step: ").append(step).append(" of ").append(totalSteps)
            .append(" (").append(orUnknown(title)).append(")\n");
        else report.append("failed step: unknown\n");
        report.append("error: ").append(orUnknown(message)).append('\n');
        if (lastOutput != null && !lastOutput.isEmpty()) {
            report.append("last output:\n");
            for (String line : lastOutput) report.append("  ").append(line).append('\n');
        }
        // Pointer to the app's log output for live triage.
        report.append("logcat: adb logcat -d -s JalleVex:D *:S\n");
        return report.toString();
    }

    /**
     * The value is trimmed, so " x " prints as "x", and null, empty or whitespace-only input
     * prints as "?".
     */
    private static String orUnknown(String value) {
        return value == null || value.trim().isEmpty() ? "?" : value.trim();
    }
}
