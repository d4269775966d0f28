import java.util.TimerTask;

final class TitleResetTask extends TimerTask {
	private final TitleFlasher owner;
	
	TitleResetTask(final TitleFlasher owner) {
		this.owner = owner;
	}
	
	/**
	 * Puts the base title back and clears the owner's timer so the next flash can schedule a new
	 * one.
	 */
	public final void run() {
		owner.display.setTitle(owner.baseTitle);
		owner.timer = null;
	}
}
