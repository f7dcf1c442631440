/*
 * Converts a byte array delivered through a jdeferred promise into another value, choosing the
 * conversion by an integer mode. Mode 0 decodes the bytes as US-ASCII text and mode 1 hands them
 * to NitroNixDevice.Companion.decodeSerialNumber. The two shared instances cover both modes.
 */
package app.ble.cache;

import kotlin.jvm.internal.Intrinsics;

import org.jdeferred2.DoneFilter;

import java.nio.charset.Charset;

public final class ByteArrayMapper<D, D_OUT> implements DoneFilter {
    public static final ByteArrayMapper DECODE_ASCII = new ByteArrayMapper<>(0);
    public static final ByteArrayMapper DECODE_SERIAL_NUMBER = new ByteArrayMapper<>(1);
    public final int mode;

    public ByteArrayMapper(int n) {
        this.mode = n;
    }

    @Override
    public final Object filterDone(Object d) {
        int n = this.mode;
        if (n != 0) {
            if (n != 1) {
                // Any mode other than 0 or 1 fails here with a NullPointerException.
                throw null;
            }
            byte[] bArray = (byte[])d;
            // A null array in mode 1 fails this check instead of reaching the decoder.
            Intrinsics.checkNotNullExpressionValue(bArray, "it");
            return NitroNixDevice.Companion.decodeSerialNumber(bArray);
        }
        byte[] bArray = (byte[])d;
        // In mode 0 a null array gives a null result rather than an exception.
        String string = null;
        if (bArray != null) {
            Charset charset = Charset.forName("US-ASCII");
            Intrinsics.checkNotNullExpressionValue(charset, "Charset.forName(\"US-ASCII\")");
            string = new String(bArray, charset);
        }
        return string;
    }
}
