/*
 * Splits a received byte frame into a keyword prefix, a payload and trailing marker bytes, all in
 * the constructor. The body is cut from the first LookupTable keyword found, so bytes before it
 * are dropped. When no keyword appears, every field keeps its default of null or zero.
 */
package unnamed;

public class MessageFrame {
    
    private byte[] prefix = null;
    private int prefixIndex = 0;
    private byte[] payload = null;
    private byte tagByte = 0;
    private byte endByte = 0;
    private byte dotTerminator = 0;
    private byte bangTerminator = 0;
    private byte[] body = null;
    
    public MessageFrame (byte[] _body) {
        parse(_body);
    }

    private void parse (byte[] _body) {
        
        final java.util.List keywords = LookupTable.getKeywords();
        
        // Once the loop breaks, into holds the matched keyword's start offset in the input; a
        // negative value means that keyword is absent and the next one is tried.
        int into = -1;
        
        for (Object view : keywords) {
            
            final String viewer = (String) view;
            
            into = ByteStrings.indexOf(_body, ByteStrings.toBytes(viewer), 0);
            
            ByteStrings.copyRange(ByteStrings.toBytes(viewer), 0, into + ByteStrings.toBytes(viewer).length);
            
            if (into < 0) {
                continue;
            }
            
            prefix = new byte [viewer.length()];
            System.arraycopy(ByteStrings.toBytes(viewer), 0, prefix, 0, prefix.length);
            
            break;
        }
        
        if (prefix == null) {
            return;
        }
        
        // The body runs from the keyword to the end of the input; for example, a 12-byte input
        // with the keyword at offset 2 gives a 10-byte body.
        body = new byte [_body.length - into];
        System.arraycopy(_body, into, body, 0, body.length);
        
        if (body[body.length-1] == 21) {
            endByte = 21;
        }
        
        // A 6 in the second-to-last position followed by 33 or 46 marks a frame whose payload sits
        // between the prefix and these two closing bytes.
        if (body [body.length-2] == 6) {
            tagByte = 6;
            
            if (body[body.length-1] == 33) {
                bangTerminator = 33;

                if (body.length > prefix.length + 2) {
                    // For example, a 6-byte prefix and a 10-byte body give a payload of 10 - 6 - 2
                    // = 2 bytes, copied from offset 6.
                    payload = new byte [(body.length - prefix.length)-2];
                    System.arraycopy(body, prefix.length, payload, 0, payload.length);
                } else {
                    payload = null;
                }
            }

            if (body[body.length-1] == 46) {
                dotTerminator = 46;

                if (body.length > prefix.length + 2) {
                    payload = new byte [(body.length - prefix.length) - 2];
                    System.arraycopy(body, prefix.length, payload, 0, body.length - prefix.length - 2);
                } else {
                    payload = null;
                }
            }
        }
    }
}
