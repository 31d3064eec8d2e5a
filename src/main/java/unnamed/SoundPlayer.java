package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound, given as bytes or as the URL of a page's sound link (.wav, .mid, .mp3). start()
 * plays it on a thread of its own; the sound can be started again once it has finished.
 */
public final class SoundPlayer implements Runnable, PlayerListener {
    private String url;
    private byte[] data;
    /**
     * Read and written only under the lock on this object.
     */
    private boolean playing = false;
    private Player player;
    private InputStream stream;

    public SoundPlayer(String url) {
        this.url = url;
    }

    public SoundPlayer(byte[] data) {
        this.data = data;
    }

    /**
     * Starts playing unless the sound is already playing.
     */
    public synchronized void start() {
        if (this.playing) {
            return;
        }
        // Set before the thread starts, so a second start() before run begins does not start a
        // second player.
        this.playing = true;
        new Thread(this).start();
    }

    /**
     * True when the sound is not playing: not started yet, ended, or failed.
     */
    public synchronized boolean isFinished() {
        return !this.playing;
    }

    public void run() {
        try {
            String type;
            if (this.data != null) {
                type = typeOf(this.data);
                this.stream = new ByteArrayInputStream(this.data);
            } else {
                type = typeOf(this.url);
                this.stream = Connector.openInputStream(this.url);
            }
            // An unknown type makes no player; finish clears playing so start() can be tried
            // again.
            Player created = type != null ? Manager.createPlayer(this.stream, type) : null;
            if (created == null) {
                this.finish();
                return;
            }
            // Stored before start so that finish, reached from an event, can close it.
            this.player = created;
            created.addPlayerListener(this);
            created.realize();
            created.prefetch();
            // run returns once playback starts; the end arrives through playerUpdate.
            created.start();
        } catch (Exception e) {
            this.finish();
        }
    }

    public void playerUpdate(Player source, String event, Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            this.finish();
        }
    }

    /**
     * Releases the player and the stream and marks the sound as finished.
     */
    private void finish() {
        Player done;
        InputStream in;
        // Taking and clearing under one lock gives each player and stream to one caller only, when
        // finish runs from both run and playerUpdate; closing happens after the lock is left.
        synchronized (this) {
            done = this.player;
            in = this.stream;
            this.player = null;
            this.stream = null;
            this.playing = false;
        }
        if (done != null) {
            try {
                // Removed first so the CLOSED event from close does not reach finish again.
                done.removePlayerListener(this);
                done.close();
            } catch (Exception e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Content type from the file name of a link.
     */
    private static String typeOf(String link) {
        // Case is ignored; a link with anything after the file name, such as a query, matches no
        // type and is not played.
        String name = link.toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (name.endsWith(".mid")) {
            return "audio/midi";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return null;
    }

    /**
     * Content type from the first bytes of the sound: RIFF (wave), MThd (MIDI), ID3 or an MPEG
     * frame sync, ".snd" (AU).
     */
    private static String typeOf(byte[] sound) {
        // Fewer than four bytes: no type, and the sound is not played.
        if (sound.length < 4) {
            return null;
        }
        if (sound[0] == 'R' && sound[1] == 'I' && sound[2] == 'F' && sound[3] == 'F') {
            return "audio/x-wav";
        }
        if (sound[0] == 'M' && sound[1] == 'T' && sound[2] == 'h' && sound[3] == 'd') {
            return "audio/midi";
        }
        // ID3 checks three bytes. A frame sync is eleven set bits: 0xFF, then the top three bits
        // of the next byte; 0xFF 0xFB matches.
        if ((sound[0] == 'I' && sound[1] == 'D' && sound[2] == '3') || ((sound[0] & 0xFF) == 0xFF && (sound[1] & 0xE0) == 0xE0)) {
            return "audio/mpeg";
        }
        if (sound[0] == '.' && sound[1] == 's' && sound[2] == 'n' && sound[3] == 'd') {
            return "audio/basic";
        }
        return null;
    }
}
