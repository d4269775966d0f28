/*
 * Timer task that, on each run, asks its canvas to advance its scroll animation.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	private final ScrollingCanvas owner;

	private RefreshTask(ScrollingCanvas v, byte marker) {
		owner = v;
	}

	public final void run() {
		owner.animateScroll();
	}

	RefreshTask(ScrollingCanvas v) {
		this(v, (byte) 0);
	}
}
