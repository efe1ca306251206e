/*
 * Rebuilds a string from two caller-supplied byte pieces and one of three fixed static segments.
 * The joined bytes are read as Base64 text, decoded, XORed with a static key and then passed
 * character by character through a substitution table. decodeParts drives this whole path, calling
 * xorBytes and then remapChars.
 */
package com.zenrivio.crypto;

import android.util.Base64;

import com.zenrivio.utils.ExceptionLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XorStringDecoder {

    private static final String logTag = XorStringDecoder.class.getName();

    private static final byte[] xorKey = new byte[32];

    private static final byte[] xorKeySuffix = new byte[8];

    private static final byte[] firstSegment = new byte[5];

    private static final byte[] secondSegment = new byte[16];

    public static final byte[] thirdSegment = new byte[22];

    // Maps each character's position in the shuffled alphabet back to the plain alphabet
    private String remapChars(String original) {
        if (original != null) {
            String mapping = "jQa9lA$b8Z~Wm(S7X-cE^nD)oCy/6Rz_dFpVq}T5e=GrBu.Y4fH+sN#tU3,Jv2i{Mg*I1KhO0<kLx>Pw";
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.-/_=+*<>{}()#$^,~";

            char[] chars = new char[original.length()];
            for (int i = 0; i < original.length(); i++) {
                // A character that is absent from mapping makes indexOf return -1, and charAt then
                // throws StringIndexOutOfBoundsException.
                chars[i] = alphabet.charAt(mapping.indexOf(original.charAt(i)));
            }
            return new String(chars);
        } else {
            return null;
        }
    }

    /**
     * Uses key positions 0, 3, 6 and so on up to 30, then resets to 0 instead of wrapping by
     * remainder, so 33 becomes 0 and only every third key byte is used. Bytes past length stay
     * zero in the result.
     */
    private byte[] xorBytes(byte[] bytes, int length) {
        byte[] decoded;
        int keyIndex;
        int keyLength;

        keyLength = xorKey.length;
        decoded = new byte[bytes.length];
        keyIndex = 0;

        for (int i = 0; i < length; i++, keyIndex += 3) {
            if (keyIndex >= keyLength)
                keyIndex = 0;
            decoded[i] = (byte) (bytes[i] ^ xorKey[keyIndex]);
        }
        return decoded;
    }

    /**
     * The value of which picks where the fixed segment goes: 1 puts it in front, 2 between the
     * parts and 3 at the end. Any other value, or a null part, returns null.
     */
    public String decodeParts(byte[] partOne, byte[] partTwo, int which) {
        boolean hasException = false;
        ByteArrayOutputStream baos;
        String combined;

        if (partOne == null || partTwo == null) {
            return null;
        }
        baos = new ByteArrayOutputStream();

        try {

            switch (which) {
            case 1:
                baos.write(firstSegment);
                baos.write(partOne);
                baos.write(partTwo);
                break;
            case 2:
                baos.write(partOne);
                baos.write(secondSegment);
                baos.write(partTwo);
                break;
            case 3:
                baos.write(partOne);
                baos.write(partTwo);
                baos.write(thirdSegment);
                break;
            default:
                return null;
            }
        } catch (IOException e) {
            hasException = true;
            ExceptionLogger.logException(logTag, e);
        }

        if (!hasException) {
            combined = new String(baos.toByteArray());
            // Malformed Base64 here is not caught by the IOException handler and propagates to the
            // caller.
            byte[] decodedBuffer = Base64.decode(combined, Base64.NO_PADDING | Base64.NO_WRAP);
            final int decodedLength = decodedBuffer.length;
            combined = new String(xorBytes(decodedBuffer, decodedLength));
            return remapChars(combined);
        }

        return null;
    }
}
