/*
 * Full-screen call screen that draws two soft-key buttons with status, detail and duration text,
 * and turns soft-key presses into call actions on the ChatClient. The int callState drives it:
 * startCall and the show* methods set the state, labels and colours together, and
 * keyPressed/keyReleased branch on the state to answer, reject, end, redial or push-to-talk
 * record. A Timer started in the constructor runs a RefreshTimerTask every second. The static
 * updateClock advances the duration while connected or recording and repaints. Closing the
 * disconnected screen is the one place the timer is cancelled.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CallCanvas extends Canvas {
	/**
	 * Raw soft-key codes, compared only after Platform.mapKey has translated the device's key
	 * code.
	 */
	private static final int leftSoftKey = -6;
	private static final int rightSoftKey = -7;
	private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * One height from the bold font spaces every text row and sizes the buttons, so both fonts are
	 * assumed to be about the same height.
	 */
	private static final int fontHeight = boldFont.getHeight();

	public final String getPeerName() {
		return this.peerName;
	}

	private int screenWidth;
	private int screenHeight;
	private int buttonWidth;
	private int buttonHeight;
	private int callState; // 0 - none, 1 - connecting..., 2 - waiting..., 3 - someone calling..., 4 - connected, 5 - disconnected, 6 - recording
	private String leftLabel = "Call";
	private String rightLabel = "End Call";
	private String statusText = "";
	private String detailText = "";
	private String peerName = "";
	private int leftButtonColor = 0x004400;
	private int rightButtonColor = 0x440000;
	private int pressedButtonColor = 0xAAAAAA;
	private int backgroundColor = 0xFFFFFF;
	private boolean talkPressed = false;
	private boolean closed = false;
	private boolean talkAllowed = true;
	/**
	 * Counts seconds only in state 4 or 6. It is reset to 0 by showIncoming, showWaiting and the
	 * connecting branch of startCall, but not by showConnected, so the clock runs on from the
	 * start of the call.
	 */
	private int elapsedSeconds = 0;
	private String durationText = "";
	private Timer ticker = new Timer();
	private ChatClient callManager;
	private CallingCanvasListener callListener;
	
	public CallCanvas(ChatClient callManager, String user, CallingCanvasListener callListener) {
		this.callListener = callListener;
		this.callManager = callManager;
		peerName = user;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Half the screen less 4 pixels leaves a 2-pixel margin on each side of each button. For
		// example, at 240 wide each button is 116 wide: the left one spans 2 to 118 and the right
		// one 122 to 238.
		buttonWidth = screenWidth / 2 - 4;
		// Twice the font height. A label drawn a quarter of the way down (y + h/2 for a font
		// height h) is then vertically centred in the button.
		buttonHeight = fontHeight << 1;
		// First tick at once, then one every 1000 ms.
		ticker.scheduleAtFixedRate(new RefreshTimerTask(this), 0, 1000);
	}
	
	/**
	 * Enables talking again and turns the left key into push-to-talk; elapsedSeconds is left
	 * alone.
	 */
	private void showConnected() {
		callState = 4;
		talkAllowed = true;
		leftButtonColor = 0x004400;
		leftLabel = "Talk";
		rightLabel = "End Call";
		statusText = "Connected to " + peerName;
		detailText = "";
	}
	
	public final void showDisconnected() {
		callState = 5;
		talkAllowed = true;
		leftButtonColor = 0x004400;
		leftLabel = "Call";
		rightLabel = "Close";
		statusText = "Disconnected";
		// The duration is shown only if the clock produced one, meaning the call reached state 4
		// or 6.
		detailText = (durationText.equals("") ? "" : "Call Duration: " + durationText);
	}
	
	protected final void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Both buttons sit at three quarters of the screen height, e.g. y = 240 on a 320-pixel
		// screen.
		int y = screenHeight - screenHeight / 4;
		g.setColor((talkPressed ? pressedButtonColor : leftButtonColor));
		g.fillRect(2, y, buttonWidth, buttonHeight);
		g.setColor(0xDDDDDD);
		g.setFont(boldFont);
		g.drawString(leftLabel, 2 + buttonWidth / 2, y + buttonHeight / 4, Graphics.HCENTER | Graphics.TOP);
		y = screenHeight - screenHeight / 4;
		g.setColor(rightButtonColor);
		g.fillRect(screenWidth / 2 + 2, y, buttonWidth, buttonHeight);
		g.setColor(0xDDDDDD);
		g.setFont(boldFont);
		g.drawString(rightLabel, screenWidth / 2 + 2 + buttonWidth / 2, y + buttonHeight / 4, Graphics.HCENTER | Graphics.TOP);
		g.setFont(plainFont);
		g.setColor(0);
		// Text rows sit at multiples of (2 + fontHeight): status at 1, detail at 3 and duration at
		// 5.
		g.drawString(statusText, screenWidth / 2, 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
		g.drawString(detailText, screenWidth / 2, 3 * (2 + fontHeight), Graphics.HCENTER | Graphics.TOP);
		if (callState == 4 || callState == 6) {
			g.setFont(plainFont);
			g.setColor(0);
			g.drawString(durationText, screenWidth / 2, 5 * (2 + fontHeight), Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Left key: push-to-talk in state 4, accept in state 3, redial in state 5. Right key: end in
	 * states 1, 2 and 4, reject in 3, close in 5. No key acts in state 6 or 0.
	 */
	protected final void keyPressed(int keyCode) {
		keyCode = Platform.getInstance().mapKey(keyCode);
		if (keyCode == leftSoftKey) {
			if (callState == 4) {
				if (talkAllowed) {
					// Set before startRecording so the button draws pressed even if recording does
					// not start. Only a true result moves to state 6.
					talkPressed = true;
					if (callManager.startRecording()) {
						callState = 6;
						leftLabel = "Break";
						detailText = "You are talking ...";
						leftButtonColor = 0x444400;
					}
				}
			} else if (callState == 3) {
				// The state stays 3 here. keyReleased moves it to connected when the same key
				// comes up.
				callManager.answerCall(true);
				callListener.CallingCanvasAnswer(true);
			} else if (callState == 5) {
				if (talkAllowed) {
					// Redial happens only while talkAllowed is true, and
					// onConnectionChanged(false) clears it.
					startCall();
				}
			}
		} else if (keyCode == rightSoftKey) {
			if (callState == 4) {
				callManager.endCall();
				showDisconnected();
			} else if (callState == 3) {
				callManager.answerCall(false);
				callListener.CallingCanvasAnswer(false);
				showDisconnected();
			} else if (callState == 5) {
				// The closed canvas is not shown again, so its clock stops for good.
				ticker.cancel();
				callListener.CallingCanvasClose();
			} else if (callState == 2) {
				callManager.endCall();
				showDisconnected();
			} else if (callState == 1) {
				callManager.endCall();
				showDisconnected();
			}
		}
		repaint();
	}
	
	/**
	 * Releasing the left key ends a push-to-talk turn (6 back to 4) or completes an accept begun
	 * in keyPressed (3 to connected).
	 */
	protected final void keyReleased(int keyCode) {
		keyCode = Platform.getInstance().mapKey(keyCode);
		if (keyCode == leftSoftKey) {
			talkPressed = false;
			if (callState == 6) {
				callManager.stopRecording();
				callState = 4;
				leftLabel = "Talk";
				detailText = "";
				leftButtonColor = 0x004400;
			} else if (callState == 3) {
				showConnected();
			}
		}
		repaint();
	}
	
	public final void showIncoming() {
		callState = 3;
		leftLabel = "Accept";
		rightLabel = "Reject";
		elapsedSeconds = 0;
		durationText = "";
		statusText = peerName + " is calling...";
	}
	
	public final void setTalkAllowed(boolean allow) {
		talkAllowed = allow;
		// 0x777777 is the grey shown while the left key is disabled.
		leftButtonColor = allow ? 0x004400 : 0x777777;
	}
	
	/**
	 * showDisconnected sets talkAllowed to true, so the assignment after it must follow. On a lost
	 * connection it then blocks redial until the connection returns.
	 */
	public final void onConnectionChanged(boolean connected) {
		if (!connected) showDisconnected();
		this.talkAllowed = connected;
		this.leftButtonColor = connected ? 0x004400 : 0x777777;
	}
	
	public final void showWaiting() {
		callState = 2;
		talkAllowed = false;
		leftButtonColor = 0x777777;
		leftLabel = "Talk";
		rightLabel = "End Call";
		elapsedSeconds = 0;
		durationText = "";
		detailText = "";
		statusText = "Waiting for " + peerName;
	}
	
	/**
	 * The link to the peer is up, so a call still connecting now waits for the peer to answer.
	 */
	public final void onPeerStatusChanged() {
		if (callState == 1) {
			showWaiting();
			repaint();
		}
	}
	
	/**
	 * On failure the error text replaces the call-duration detail that showDisconnected set.
	 */
	public final void onResponse(boolean success, String error) {
		if (success) {
			showConnected();
		} else {
			showDisconnected();
			detailText = error;
		}
	}
	
	/**
	 * If the peer is already directly connected, the call goes straight to waiting (state 2).
	 * Otherwise it enters connecting (state 1), and onPeerStatusChanged later moves it to waiting.
	 */
	public final synchronized void startCall() {
		callManager.startCall(peerName);
		if (callManager.isDirectlyConnected(peerName)) {
			showWaiting();
		} else {
			callState = 1;
			talkAllowed = false;
			leftButtonColor = 0x777777;
			leftLabel = "Talk";
			rightLabel = "End Call";
			elapsedSeconds = 0;
			durationText = "";
			detailText = "";
			statusText = "Connecting to " + peerName + " ...";
		}
	}
	
	/**
	 * Example: elapsedSeconds 3724 becomes 3725, so sec = 5, min = 62, hours = 1, and min is
	 * reduced to 2, giving "01:02:05".
	 */
	static void updateClock(CallCanvas callCanvas) {
		if ((callCanvas.callState == 4) || callCanvas.callState == 6) {
			int min = ++callCanvas.elapsedSeconds;
			int sec = min % 60;
			// Here min becomes total minutes, and is then reduced to minutes within the hour.
			int hours = (min /= 60) / 60;
			if (min > 59) min %= 60;
			// Pads each field to two digits. Hours are not bounded, so 100 hours or more shows
			// three digits.
			final String secs = sec > 9 ? String.valueOf(sec) : "0" + String.valueOf(sec);
			final String mins = min > 9 ? String.valueOf(min) : "0" + String.valueOf(min);
			final String hrs = hours > 9 ? String.valueOf(hours) : "0" + String.valueOf(hours);
			callCanvas.durationText = hrs + ":" + mins + ":" + secs;
		}
		// Repaints on every tick in any state, which also makes state changes that were not
		// repainted show up within a second.
		callCanvas.repaint();
	}
}
