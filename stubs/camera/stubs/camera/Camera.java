/*
 * Stand-in for a phone camera, which the host (MicroEmulator 2.0.4) does not have. Registered on
 * the host's command line with "--impl stubs.camera.Camera", it sets the MMAPI property
 * supports.video.capture=true and answers Manager.createPlayer("capture://...") (see the Manager
 * stand-in next to it) with a player whose VideoControl gives a viewfinder item for a Form and
 * JPEG snapshots drawn from a test card. Its sensor is 352x288: a snapshot asked for in a size that
 * does not fit it (either way round) fails with a MediaException, as does opening the camera while
 * another player still holds it. A snapshot takes a fifth of a second (the exposure). Nothing else
 * of MMAPI is offered.
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class Camera implements ImplementationInitialization {

    static final int SENSOR_WIDTH = 352, SENSOR_HEIGHT = 288, EXPOSURE_MILLIS = 200;

    private static boolean registered;
    /** The player that holds the camera, null when it is free. */
    private static CameraPlayer holder;
    /** Snapshots taken, so that each one differs. */
    private static int shots;

    public void registerImplementation(Map parameters) {
        registered = true;
        MIDletSystemProperties.setProperty("supports.video.capture", "true");
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
        CameraPlayer p = holder;
        if (p != null) {
            p.close();
        }
    }

    /** For Manager.createPlayer: null when no camera is registered, as the host answers. */
    public static synchronized Player createPlayer(String locator) throws MediaException {
        if (!registered) {
            return null;
        }
        if (holder != null) {
            throw new MediaException("camera in use");
        }
        holder = new CameraPlayer();
        return holder;
    }

    static synchronized void release(CameraPlayer p) {
        if (holder == p) {
            holder = null;
        }
    }

    /** The test card as JPEG, width x height. */
    static byte[] picture(int width, int height) throws MediaException {
        int shot;
        synchronized (Camera.class) {
            shot = ++shots;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((shot * 0.13f) % 1f, 0.5f, 0.9f));
        g.fillRect(0, 0, width, height);
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * width / bars.length, height * 2 / 3, width / bars.length + 1, height / 3);
        }
        g.setColor(Color.DARK_GRAY);
        g.fillOval(width / 3, height / 8, width / 3, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    /** A capture player with its VideoControl. */
    static final class CameraPlayer implements Player, VideoControl {
        private int state = UNREALIZED;
        private int viewWidth = 160, viewHeight = 120;
        private ImageItem viewfinder;

        public void realize() {
            check();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            check();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
            release(this);
        }

        public Control[] getControls() {
            check();
            return new Control[] {this};
        }

        public Control getControl(String type) {
            check();
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            check();
            if (mode != USE_GUI_PRIMITIVE) {
                throw new IllegalArgumentException("only USE_GUI_PRIMITIVE");
            }
            if (viewfinder == null) {
                viewfinder = new ImageItem(null, frame(), Item.LAYOUT_CENTER, null);
            }
            return viewfinder;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            check();
            viewWidth = width;
            viewHeight = height;
            if (viewfinder != null) {
                viewfinder.setImage(frame());
            }
        }

        // The viewfinder picture: the test card in the display size.
        private Image frame() {
            try {
                byte[] jpeg = picture(viewWidth, viewHeight);
                return Image.createImage(jpeg, 0, jpeg.length);
            } catch (MediaException e) {
                return null;
            }
        }

        /** "encoding=jpeg[&width=W&height=H]" (null = the sensor's size in JPEG). */
        public byte[] getSnapshot(String imageType) throws MediaException {
            check();
            int width = SENSOR_WIDTH, height = SENSOR_HEIGHT;
            String type = imageType == null ? "encoding=jpeg" : imageType;
            String[] params = type.split("&");
            for (int i = 0; i < params.length; i++) {
                String p = params[i];
                if (p.startsWith("encoding=") && !p.equals("encoding=jpeg")) {
                    throw new MediaException("encoding not supported: " + p.substring(9));
                }
                if (p.startsWith("width=")) {
                    width = Integer.parseInt(p.substring(6));
                } else if (p.startsWith("height=")) {
                    height = Integer.parseInt(p.substring(7));
                }
            }
            if (Math.max(width, height) > SENSOR_WIDTH || Math.min(width, height) > SENSOR_HEIGHT) {
                throw new MediaException("size not supported: " + width + "x" + height);
            }
            try {
                Thread.sleep(EXPOSURE_MILLIS);
            } catch (InterruptedException e) {
                throw new MediaException("interrupted");
            }
            return picture(width, height);
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/jpeg";
        }

        /**
         * The count is ignored here; a JSR-135 Player throws IllegalArgumentException for 0 and
         * IllegalStateException when started.
         */
        public void setLoopCount(int count) {
        }

        /**
         * Listeners are dropped and never told of anything, unlike JSR-135, which sends events
         * such as STARTED and CLOSED.
         */
        public void addPlayerListener(PlayerListener l) {
        }

        public void removePlayerListener(PlayerListener l) {
        }
    }
}
