import java.util.TimerTask;

//Timer task that triggers an update on the owning canvas
final class RefreshTimerTask extends TimerTask
{
    private final CallCanvas owner;

    RefreshTimerTask(CallCanvas parent)
    {
        this.owner = parent;
    }

    public final void run()
    {
        // Calls a static helper with the owning canvas, rather than a method on the instance.
        CallCanvas.updateClock(this.owner);
    }
}
