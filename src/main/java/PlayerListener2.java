/**
 * Receives notifications from the audio engine.
 */
public interface PlayerListener2
{
    /**
     * False when a received voice chunk starts playing, true when playback is over, so recording
     * may start.
     */
    void onStateChanged(boolean canRecord);
}
