/*
 * Supplies constant byte sequences and an ordered list of keyword strings. MessageFrame.parse
 * searches a received frame for these keywords in list order and keeps the first one it finds.
 */
package unnamed;

public class LookupTable {
    
    public static final byte[] sequenceA = new byte[] {(byte)0x16, (byte)0x54, (byte)0x0D};
    
    public static final byte[] sequenceB = new byte[] {(byte)0x16, (byte)0x4D, (byte)0x0D};
    
    public static final byte[] sequenceC = new byte[] {(byte)0x3F, (byte)0x21};
    
    public static java.util.List<String> getKeywords () {
        
        // A fresh list is built on every call, so a caller may change it without affecting later
        // calls; the order matters because parsing stops at the first keyword present.
        final java.util.List<String> keywords = new java.util.ArrayList <String> ();
        
        keywords.add("PREBK299");
        keywords.add("SUFBK299");
        keywords.add("PRECA2");
        keywords.add("SUFCA2");
        keywords.add("DFM_EN2");
        keywords.add("DFMBK3?");
        keywords.add("P_NAME");
        keywords.add("TRGSTO");
        keywords.add("PAPPST");
        keywords.add("PAPHHF");
        keywords.add("PAPPSC");
        keywords.add("PAPHHC");
        keywords.add("REV_DR");
        keywords.add("REV_SD");
        keywords.add("REVINF");
        keywords.add("DEFALT");
        
        return keywords;
    }

}
