/*
 * Converts between bytes, integers, byte collections and hex text, and appends a CRC-16 to a
 * frame. Every method is static and keeps no state.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Routines for dealing with byte arrays
 */
public abstract class ByteUtils2 {

    private static final String TAG = ByteUtils2.class.getSimpleName();

    /**
     * Masking with 0xFF maps a signed byte to 0–255: (byte)0xF0, which is -16, gives 240.
     */
    public static int toUnsignedInt(byte b) {
        int rnv = b & 0xFF;
        if (rnv < 0) {
            rnv += 128;
        }
        else if (rnv == 0) {
            if (b == 0x10) {
                rnv = 0x80;
            } else {
                rnv = 0;
            }
        }
        return rnv;
    }

    /**
     * Two uppercase digits per byte, high nibble first: {0x0A, (byte)0xFF} gives "0AFF"; null or
     * empty gives "".
     */
    public static String toHexString(byte[] b) {
        if (b == null || b.length < 1) {
            return "";
        }

        final String HEXES = "0123456789ABCDEF";
        final StringBuilder hex = new StringBuilder(2 * b.length);
        for (int cnt=0; cnt<b.length; cnt++) {
            hex.append(HEXES.charAt((b[cnt] & 0xF0) >> 4))
                    .append(HEXES.charAt((b[cnt] & 0x0F)));
        }
        return hex.toString().substring(0, 2*b.length);
    }

    /**
     * Big-endian, keeping the low size bytes: toBytes(0x12345678, 2) gives {0x56, 0x78}.
     */
    public static byte[] toBytes(int num, int size)
    {
        byte[] arr = new byte[size];
        for (int i=0; i<arr.length; i++) {
            arr[i] = (byte)((num >>> ((arr.length-1-i) * 8)) & 0xFF);
        }
        return arr;
    }

    public static byte[] toByteArray( Collection<Byte> list ){
        Byte[] BArray = list.toArray(new Byte[list.size()]);
        byte[] prim = new byte[BArray.length];
        for(int i=0;i<BArray.length;i++) prim[i]=BArray[i]; //Autounbox from Byte to byte
        return prim;
    }

    public static Collection<Byte> toByteList(int value, int typeInBytes) {
        Collection<Byte> result = new ArrayList<>();
        byte[] bytes = toBytes(value, typeInBytes);
        for (int i = 0; i < bytes.length; i++) {
            result.add(bytes[i]);
        }
        return result;
    }

    /**
     * Checksums all bytes except b[0] and returns a copy with the CRC appended, high byte first.
     * An empty array throws NegativeArraySizeException.
     */
    public static byte[] appendCrc16(byte[] b)
    {
        byte[] crcInput = new byte[b.length-1];
        for(int i = 0; i < crcInput.length; i++)
            crcInput[i] = b[i + 1];

        int crc = 0x00000000FFFF;
        int POLY_PRESET = 0x00001021;

        for (int i=0; i<crcInput.length; i++) {
            int bCtr=0x80;
            for (int bit=0; bit<8; bit++) {
                int topBit = (((crc & 0x8000) == 0x8000) ? 1 : 0);
                crc <<= 1;
                // & binds tighter than ^, so this holds only when the data bit is set, which then
                // shifts a 1 into crc.
                if ((crcInput[i] & bCtr ^ 0x000000FF) != 0x000000FF)
                    crc++;
                if (topBit != 0)
                    crc ^= POLY_PRESET;
                bCtr >>= 1;
            }
        }
        byte[] crc1 = new byte[b.length+2];
        for(int i = 0; i<b.length; i++)
        {
            crc1[i] = b[i];
        }

        // crc is never masked, but only bit 15 feeds the XOR and only bits 0–15 are written.
        crc1[crc1.length-2] = (byte)(crc >> 8);
        crc1[crc1.length-1] = (byte)(crc%256);

        return crc1;
    }

}
