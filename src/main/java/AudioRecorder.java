/*
 * Queues chunks of AMR audio and plays them one after another through a single voice player, while
 * a separate capture player records into an in-memory buffer that read drains. playerUpdate drives
 * the queue: any event from the voice player while it is not started plays the next chunk. The
 * same callback restarts the tone player, which only has this listener when looping. The listener
 * is told false when a chunk starts and true when the queue runs dry or recording stops. Most
 * failures in playback, tones or recording empty the queue.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public class AudioRecorder implements VoiceChannel, PlayerListener {
	protected ByteArrayOutputStream recordStream;
	protected Player recorder = null;
	private Player voicePlayer = null, midiPlayer = null;
	protected RecordControl recordControl;
    /**
     * Format passed to the player of every queued chunk.
     */
    private static String mimeType = "audio/amr";
	protected Vector pendingChunks = new Vector();
    private InputStream chunkStream;
    private String midiResource;
    private PlayerListener2 listener;
    /**
     * Capture locator, obtained once at construction and used by every startRecording call.
     */
    private String recordLocator = "";

    public AudioRecorder(PlayerListener2 listener)
    {
        super();
        this.listener = listener;
        this.recordLocator = MediaEngineFactory.getCaptureLocator("audio/amr");
    }

	public void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            // A voice player event while not started, such as the end of its media, moves the
            // queue on to the next chunk.
            if ((player == this.voicePlayer) && (this.voicePlayer.getState() != Player.STARTED))
            {
                this.playNextChunk();
            }
            else if ((player == this.midiPlayer) && (this.midiPlayer.getState() != Player.STARTED))
            {
                this.stopTone();
                // The looping tone is rebuilt from the same resource. stopTone removed the
                // listener, so it is added again to keep the loop going.
                this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(this.midiResource), "audio/midi");
                this.midiPlayer.realize();
                this.midiPlayer.addPlayerListener(this);
                this.midiPlayer.start();
            }
        }
        catch (Exception ex)
        {
            // Any failure here drops every queued chunk rather than retrying.
            this.pendingChunks.removeAllElements();
            ex.printStackTrace();
        }
    }

    public final void write(byte[] bytes)
    {
        this.pendingChunks.addElement(bytes);
        // Playback starts only when neither chunk playback nor recording is running. Otherwise the
        // chunk waits until playerUpdate or stopRecording pulls it from the queue.
        if (this.isIdle()) this.playNextChunk();
    }

	//Returns the audio recorded so far and continues recording into a fresh buffer
	public byte[] read() {
		try
        {
			// The committed stream is kept to return, and a fresh one is handed to the control
			// before recording restarts, so later audio does not land in the returned bytes; on
			// failure null is returned.
			recordControl.commit();
			ByteArrayOutputStream recorded = recordStream;
			recordStream = new ByteArrayOutputStream();
			recordControl.setRecordStream(recordStream);
			recordControl.startRecord();
			return recorded.toByteArray();
		}
        catch (Exception ex)
        {
			ex.printStackTrace();
			return null;
		}
	}

    private void playNextChunk()
    {
        try
        {
            // An empty queue reports true to the listener and stops here.
            if (this.pendingChunks.isEmpty())
            {
                this.listener.onStateChanged(true);
                return;
            }
            // A chunk is still playing; the next one is taken when this one's player reports it
            // has stopped.
            if ((this.voicePlayer != null) && (this.voicePlayer.getState() == Player.STARTED))
                return;
            // Chunks play in arrival order: the oldest, at index 0, is taken and removed.
            this.chunkStream = new ByteArrayInputStream((byte[])this.pendingChunks.elementAt(0));
            this.pendingChunks.removeElementAt(0);
            // The finished chunk's player is let go before the next one takes its place; its
            // listener goes first, so closing it doesn't call back here.
            if (this.voicePlayer != null)
            {
                this.voicePlayer.removePlayerListener(this);
                this.voicePlayer.close();
            }
            this.voicePlayer = Manager.createPlayer(this.chunkStream, this.mimeType);
            this.voicePlayer.addPlayerListener(this);
            // The listener hears false just before the chunk starts.
            this.listener.onStateChanged(false);
            this.voicePlayer.start();
        }
        catch (Exception ex)
        {
            this.pendingChunks.removeAllElements();
            ex.printStackTrace();
        }
    }

	/**
	 * Starts a new capture into a fresh buffer, through its own player.
	 */
	public void startRecording(){
		try {
            this.recordStream = new ByteArrayOutputStream();
            this.recorder = Manager.createPlayer(this.recordLocator);
            // The player must be realized before getControl returns its RecordControl, and capture
            // only begins once both startRecord and the player's start have run.
            this.recorder.realize();
            this.recorder.prefetch();
            this.recordControl = (RecordControl)this.recorder.getControl("RecordControl");
            this.recordControl.setRecordStream(this.recordStream);
            this.recordControl.startRecord();
            this.recorder.start();
		}
        catch (Exception ex) {
            this.pendingChunks.removeAllElements();
            ex.printStackTrace();
		}
	}

    public final void stopRecording()
    {
        // A recorder that was never created or is still unrealized is skipped, so the listener is
        // not notified for it.
        if ((this.recorder != null) && (this.recorder.getState() != Player.UNREALIZED))
        {
            this.listener.onStateChanged(true);
            this.recorder.close();
        }
        // Chunks written while recording was running were held back by isIdle, so the queue is
        // resumed here.
        this.playNextChunk();
    }

    public final boolean isIdle()
    {
        // Idle means neither the voice player nor the recorder is in STARTED state; a player that
        // does not exist counts as idle.
        if (((this.voicePlayer == null) || (this.voicePlayer.getState() != Player.STARTED)) && ((this.recorder == null) || (this.recorder.getState() != Player.STARTED)))
            return true;
        return false;
    }

    public final void playTone(String resource, boolean loop)
    {
        try
        {
            this.stopTone();
            this.midiResource = resource;
            this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(this.midiResource), "audio/midi");
            this.midiPlayer.realize();
            // Only a looping tone gets the listener, so a one-shot tone is not restarted by
            // playerUpdate when it ends.
            if (loop) this.midiPlayer.addPlayerListener(this);
            this.midiPlayer.start();
        }
        catch (Exception ex)
        {
            this.pendingChunks.removeAllElements();
            ex.printStackTrace();
        }
    }

    public final void stopTone()
    {
        if ((this.midiPlayer != null) && (this.midiPlayer.getState() != Player.UNREALIZED))
        {
            try
            {
                // The listener goes first so that the stop event does not make playerUpdate
                // rebuild and restart the tone.
                this.midiPlayer.removePlayerListener(this);
                this.midiPlayer.stop();
                this.midiPlayer.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the current voice chunk and then calls stopRecording, which closes the recorder and
     * resumes the queue.
     */
    public final void reset() {
        this.listener.onStateChanged(true);
        try {
            try
            {
                if ((this.voicePlayer != null) && (this.voicePlayer.getState() != Player.UNREALIZED))
                {
                        this.listener.onStateChanged(true);
                        // Stopping does not close the player or clear the queue, so only the
                        // current chunk is cut short.
                        this.voicePlayer.stop();
                }
            }
            catch (Exception ex)
            {
                this.pendingChunks.removeAllElements();
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // stopRecording ends with playNextChunk. Because the stopped voice player is no longer
            // STARTED, the next queued chunk may begin playing.
            stopRecording();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
