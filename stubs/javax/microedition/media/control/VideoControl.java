/*
 * Stand-in for the host API's missing interface: MicroEmulator 2.0.4 ships
 * javax.microedition.media without the JSR-135 VideoControl (and GUIControl). This declares only
 * what the camera code calls, with the JSR-135 signatures and constant value, so that the client
 * compiles. At run time only the stand-in camera (stubs/camera) gives one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /** Display mode of initDisplayMode that returns a GUI item (declared by GUIControl in JSR-135). */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
