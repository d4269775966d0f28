import java.util.Timer;
import java.util.TimerTask;

/**
 * Clears the scheduled reconnect flag and reconnects the call connection.
 */
final class CallOverResetTask
    extends TimerTask
{
    private final CallOver owner;
    private final Timer timer;

    CallOverResetTask(CallOver owner, Timer timer)
    {
        this.owner = owner;
        this.timer = timer;
    }

    /**
     * The flag is cleared before reconnecting so another reconnect can be scheduled while this one
     * runs. The timer holds only this task, so it is cancelled to end its thread.
     */
    public final void run()
    {
        timer.cancel();
        owner.reconnectScheduled = false;
        owner.connection.reconnect();
    }
}
