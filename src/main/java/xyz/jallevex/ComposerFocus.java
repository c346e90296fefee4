package xyz.jallevex;

/** Whether focus may return to the composer without taking it from something the user uses. */
final class ComposerFocus {
    private ComposerFocus() {}

    /**
     * True when the host allows composer focus, the window has focus, nothing overlays the panel,
     * the composer lacks focus, no log text is selected and no other field holds focus.
     */
    static boolean shouldRestore(boolean canFocusComposer, boolean windowFocused,
            boolean overlayShown, boolean composerFocused, boolean logSelection,
            boolean otherFieldFocused) {
        return canFocusComposer && windowFocused && !overlayShown && !composerFocused
                && !logSelection && !otherFieldFocused;
    }

    /** {@link #shouldRestore}, and only while the keyboard is up. */
    static boolean shouldRestoreWhileTyping(boolean keyboardUp, boolean canFocusComposer,
            boolean windowFocused, boolean overlayShown, boolean composerFocused,
            boolean logSelection, boolean otherFieldFocused) {
        return keyboardUp && shouldRestore(canFocusComposer, windowFocused, overlayShown,
                composerFocused, logSelection, otherFieldFocused);
    }
}
