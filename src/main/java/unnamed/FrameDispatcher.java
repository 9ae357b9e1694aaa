/*
 * Contract for registering FrameListener callbacks and passing raw received frames to them.
 */
package unnamed;

public interface FrameDispatcher {
    void addListener(FrameListener listener);

    void dispatchFrame(byte[] frame);

}
