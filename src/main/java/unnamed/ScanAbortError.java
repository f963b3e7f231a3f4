/*
 * Error subclass with no message, so catch (Exception) blocks let it pass.
 */
package unnamed;

public final class ScanAbortError extends Error {
    public ScanAbortError() {
        super();
    }
}
