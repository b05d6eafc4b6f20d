/*
 * Reduces each put method shown here to putBytes(byte[], int, int). Primitives are written through
 * a little-endian ByteBuffer, floats and doubles through their raw bit patterns, booleans as one
 * byte, and strings as the bytes of the given charset. Each put returns what putBytes returns, so
 * chaining holds only if the subclass returns this.
 */
package com.garnorio.scanframework.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.Hasher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Base for hashers: every value is put as its little-endian bytes through {@link #putBytes(byte[], int, int)}.
 */
public abstract class AbstractHasher implements Hasher {

    @Override
    public Hasher putByte(byte b) {
        return putBytes(new byte[] { b }, 0, 1);
    }

    @Override
    public Hasher putBytes(byte[] bytes) {
        return putBytes(bytes, 0, bytes.length);
    }

    @Override
    public Hasher putShort(short s) {
        return put(ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort(s));
    }

    @Override
    public Hasher putInt(int i) {
        return put(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(i));
    }

    @Override
    public Hasher putLong(long l) {
        return put(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(l));
    }

    @Override
    public Hasher putFloat(float f) {
        // Raw bits keep NaNs with different bit patterns distinct, so they hash differently.
        return putInt(Float.floatToRawIntBits(f));
    }

    @Override
    public Hasher putDouble(double d) {
        return putLong(Double.doubleToRawLongBits(d));
    }

    @Override
    public Hasher putBoolean(boolean b) {
        return putByte(b ? (byte) 1 : (byte) 0);
    }

    @Override
    public Hasher putChar(char c) {
        // A char is fed as two bytes, low byte first: 'A' (0x0041) becomes 0x41, 0x00.
        return put(ByteBuffer.allocate(Character.BYTES).order(ByteOrder.LITTLE_ENDIAN).putChar(c));
    }

    @Override
    public Hasher putUnencodedChars(CharSequence charSequence) {
        for (int i = 0; i < charSequence.length(); i++) {
            // Each char of the sequence goes through putChar, so the input is hashed as UTF-16
            // code units and no charset is involved.
            putChar(charSequence.charAt(i));
        }
        return this;
    }

    @Override
    public Hasher putString(CharSequence charSequence, Charset charset) {
        return putBytes(charSequence.toString().getBytes(charset));
    }

    @Override
    public <T> Hasher putObject(T instance, Funnel<? super T> funnel) {
        funnel.funnel(instance, this);
        return this;
    }

    private Hasher put(ByteBuffer buffer) {
        // After a single put, position() equals the number of bytes written (4 for an int), so
        // exactly the value's bytes are passed; putInt(1) feeds 01 00 00 00.
        return putBytes(buffer.array(), 0, buffer.position());
    }
}
