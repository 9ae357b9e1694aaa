/*
 * Reassembles frames from a byte stream that can arrive in chunks of any size. Each call joins the
 * leftover bytes with the new input, scans the result for frame markers, and passes complete
 * frames to the observable. It then stores the unconsumed tail in a fixed buffer for the next
 * call. frameStarted marks where consumed input ends, and only the bytes after it carry over.
 * Because this state lives in the instance, calls on one parser must arrive one at a time and in
 * stream order.
 */
package unnamed;

import java.util.Arrays;

public class PacketParser implements StreamProcessor {
    
  /**
   * Holds at most 4096 carried-over bytes; pendingLength says how many bytes at its start are
   * valid.
   */
  private byte[] buffer = new byte[4096];
  private int pendingLength = 0;

  @Override
  public void process(byte[] incoming, ObservableStream obs) {

      if (Config.enabled) return;
      
      try {
          
          // Prepend the bytes left over from the previous call
          final byte[] combined = new byte[incoming.length + pendingLength];
          System.arraycopy(buffer, 0, combined, 0, pendingLength);
          System.arraycopy(incoming, 0, combined, pendingLength, incoming.length);
          
          int frameStarted = 0;
          int tempStx = 0;
    
          for (int walker = 0; walker < combined.length; walker++) {
    
            // Check if we potentionally have a packet starting now
            
            if (combined[walker] == 2) {
    
              // The published range begins just after the 2, and the inner scan publishes a range
              // ending at every later 3, not only the first one.
              tempStx = walker + 1;
              
              for (int inner = walker; inner < combined.length; inner++) {
                if (combined[inner] == 3) {
                  frameStarted = inner + 1;
                  
                  // If obs is not a PacketObservable, the cast throws and the catch ends the call
                  // without updating the buffer.
                  PacketObservable po = (PacketObservable) obs;
                  
                  po.publishBytes(ByteStrings.copyRange(combined, tempStx, inner));
    
                }
              }
    
            } else if (combined[walker] == 21) {
              final byte[] remx = new byte[walker + 1];
              System.arraycopy(combined, 0, remx, 0, remx.length);
              frameStarted = walker + 1;
            } 
    
            // A 6 followed by 33 or 46 closes a frame. Everything from offset 0 through the marker
            // goes to handleBytes, and MessageFrame finds where the keyword starts. The bounds
            // test keeps the look-ahead inside the array, so a trailing lone 6 stays pending until
            // more bytes arrive.
            if (combined[walker] == 6 && walker + 1 < combined.length) {
    
              if (combined[walker + 1] == 33) {
                final byte[] remx = new byte[walker + 2];
                System.arraycopy(combined, 0, remx, 0, remx.length);
                frameStarted = walker + 2;
                
                obs.handleBytes(remx);
              }
              
              if (combined[walker + 1] == 46) {
                final byte[] remx = new byte[walker + 2];
                System.arraycopy(combined, 0, remx, 0, remx.length);
                frameStarted = walker + 2;
                
                obs.handleBytes(remx);
              }
    
            }
    
          }
    
          // Cleanup additional data
    
          if (frameStarted <= combined.length) {
    
            // Leftover longer than buffer keeps only its last 4096 bytes.
            if (combined.length - frameStarted > buffer.length) {
              // For example, 5000 combined bytes with frameStarted 0 keep bytes 904 to 4999.
              System.arraycopy(combined, combined.length - buffer.length, buffer, 0, buffer.length);
              pendingLength = buffer.length;
              return;
            }
    
            // For example, 10 combined bytes with frameStarted 7 carry over the 3 bytes at offsets
            // 7 to 9.
            pendingLength = combined.length - frameStarted;
    
            // Zeroing the buffer first leaves no stale bytes past the new pendingLength.
            Arrays.fill(buffer, 0, 4096, (byte)0);
    
            System.arraycopy(combined, frameStarted, buffer, 0, combined.length - frameStarted);
          }
          
      } catch (Exception e) {
          
      }
  }

}
