/*
 * A timer task that calls refresh on its owner each time it fires.
 */
import java.util.TimerTask;

public final class PollTimerTask extends TimerTask
{

    private Refreshable owner;

    public PollTimerTask(Refreshable parent)
    {
        this.owner = parent;
    }

    public final void run() {
        this.owner.refresh();
    }
}
