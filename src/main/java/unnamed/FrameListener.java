/*
 * Callbacks that receive raw frame bytes after a frame is received or sent.
 */
package unnamed;

public interface FrameListener {
    void onFrameReceived(byte[] frame);
    void onFrameSent(byte[] frame);
}
