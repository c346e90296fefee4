package xyz.jallevex;

/**
 * Declares no fields or methods, so it carries no state or behaviour.
 */
public final class PiPendingRequests$Pending$$ExternalSyntheticBackportWithForwarding0 {
}
