import java.util.TimerTask;

final class TitleResetTask extends TimerTask {
	private final TitleFlasher owner;
	
	TitleResetTask(final TitleFlasher owner) {
		this.owner = owner;
	}
	
	/**
	 * Puts the base title back and cancels and clears the owner's timer, which ends its thread, so
	 * the next flash can schedule a new one.
	 */
	public final void run() {
		owner.restoreTitle();
	}
}
