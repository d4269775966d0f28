import java.util.TimerTask;

/**
 * Clears the scheduled reconnect flag and reconnects the call connection.
 */
final class CallOverResetTask
    extends TimerTask
{
    private final CallOver owner;

    CallOverResetTask(CallOver owner)
    {
        this.owner = owner;
    }

    /**
     * The flag is cleared before reconnecting so another reconnect can be scheduled while this one
     * runs.
     */
    public final void run()
    {
        owner.reconnectScheduled = false;
        owner.connection.reconnect();
    }
}
