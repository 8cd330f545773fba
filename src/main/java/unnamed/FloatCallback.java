package unnamed;

/**
 * A callback listener for receiving a float value.
 */
public interface FloatCallback {
    /**
     * Receives the value after it changes; no range is imposed here.
     */
    void onFloatChanged(float newValue);
}
