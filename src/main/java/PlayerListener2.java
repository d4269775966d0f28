/**
 * Receives notifications from the audio engine.
 */
public interface PlayerListener2
{
    /**
     * True when playback has started, false when it has stopped.
     */
    void onStateChanged(boolean playing);
}
