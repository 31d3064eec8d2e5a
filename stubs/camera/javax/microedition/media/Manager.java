/*
 * Stand-in for MMAPI's Manager, written for this project. The build's classes come before the
 * host's jar (MicroEmulator 2.0.4) on the class path, so this class is found instead of the host's
 * Manager and the app's createPlayer("capture://...") reaches the stand-in camera next to it
 * (stubs.camera.Camera, registered with "--impl stubs.camera.Camera").
 * It has only the members that are called: by the app (BrowserCanvas, CameraView, SoundPlayer)
 * and by the camera tests; none of the host's classes calls Manager at run time. Sounds go to the
 * host's own players, as with the host's Manager; other locators and content types get no player
 * (null), as there.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

import stubs.camera.Camera;

public final class Manager {

    private Manager() {
    }

    /** The app's audio-type probe (BrowserCanvas.loadAudioTypes): no types listed, as the host answers. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /**
     * capture://image and capture://video (BrowserCanvas, CameraView): the stand-in camera's
     * player, or null when the camera is not registered.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return Camera.createPlayer(locator);
        }
        return null;
    }

    /**
     * A sound (SoundPlayer): MIDI to the host's MIDI player, wave, AU and MP3 to its sampled-audio
     * player, which the host closes when the MIDlet ends; the player is given back even when it
     * cannot read the sound, as the host does. Other types: null.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
