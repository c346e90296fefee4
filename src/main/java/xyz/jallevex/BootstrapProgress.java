package xyz.jallevex;

// Progress surface for bringing up the runtime
// (verify -> validate -> extract -> activate -> storage -> daemon start -> wallet).
// step() reports a fixed step title; detail() passes already-filtered helper text through.
interface BootstrapProgress {
    // Total number of numbered steps reported through step(), 1..TOTAL inclusive.
    int TOTAL = 7;

    // Fixed step titles reused on every attempt.
    String TITLE_VERIFY = "Verifying runtime";
    String TITLE_VALIDATE = "Validating runtime";
    String TITLE_EXTRACT = "Extracting runtime";
    String TITLE_ACTIVATE = "Activating runtime";
    String TITLE_STORAGE = "Preparing storage";
    String TITLE_DAEMON = "Starting daemon";
    /**
     * There are seven titles, one per step in the header's order. Adding a step means raising
     * TOTAL as well.
     */
    String TITLE_WALLET = "Preparing wallet";

    // A new 1..TOTAL step is starting.
    void step(int number, int total, String title);

    // A detail line for the current step.
    void detail(String message);

    // Progress of the current step.
    void fraction(double value);

    // No-op implementation for callers (and tests) that don't care about progress at all.
    BootstrapProgress NONE = new BootstrapProgress() {
        // All calls are ignored, so no argument, including the fraction, is ever checked.
        @Override public void step(int number, int total, String title) {}
        @Override public void detail(String message) {}
        @Override public void fraction(double value) {}
    };
}
