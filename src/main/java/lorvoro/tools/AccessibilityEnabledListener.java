package lorvoro.tools;

/**
 * A interface to notify the accessibility state change of the app.
 */
public interface AccessibilityEnabledListener {
    /**
     * Notify the change of accessibility state.
     *
     * @param enabled true if the accessibility service has been enabled.
     */
    void onAccessibilityStateChanged(boolean enabled);
}
