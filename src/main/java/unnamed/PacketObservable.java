/*
 * Notifies observers either with raw byte ranges or, through handleBytes, with a MessageFrame
 * parsed from the bytes, marking a change before each notification.
 */
package unnamed;

public class PacketObservable extends ObservableStream {

    public final void publishFrame(MessageFrame frame) {
        setChanged();
        notifyObservers(frame);
    }
    
    @Override
    public void handleBytes (byte[] bytes) {
        publishFrame(new MessageFrame(bytes));
    }
    
    public final void publishBytes(byte[] bytes) {
        setChanged();
        notifyObservers(bytes);
    }

}
