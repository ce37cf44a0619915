/*
 * Supplies the decoding helpers every reply class here uses to pull text, hex and numbers out of a
 * raw byte array at a given offset, plus a reflective toString. readString and readBcd check their
 * own bounds and throw MposException code 4 when the range does not fit. readNumber relies on its
 * callers to check first.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ResponseBase implements Serializable {

    // Reads a string field, stopping at the first NUL byte.
    protected static String readString(byte[] data, int offset, int length) throws MposException {
        if ((data == null) || (offset < 0) || (length < 0)
                || (data.length < offset + length))
            throw new MposException((byte) 4, "应答报文长度错误");
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);
        // Bytes are copied one at a time into a growing array until a NUL or the end of the chunk.
        // For example, 41 42 00 43 keeps only the first two bytes.
        byte[] text = new byte[0];
        for (int i = 0; (i < chunk.length) && (chunk[i] != 0); ++i) {
            byte current = chunk[i];
            if (text.length == 0) {
                text = new byte[]{current};
            } else {
                byte[] grown = new byte[text.length + 1];
                for (int j = 0; j < text.length; ++j)
                    grown[j] = text[j];
                grown[text.length] = current;
                text = grown;
            }
        }
        return StringUtils.bytesToString(text);
    }

    protected static String readBcd(byte[] data, int offset, int length) throws MposException {
        if ((data == null) || (offset < 0) || (length < 0)
                || (data.length < offset + length))
            throw new MposException((byte) 4, "应答报文长度错误");
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);
        // The whole range, including any zero bytes, is converted to hex text by
        // StringUtils.bytesToHex.
        return StringUtils.bytesToHex(chunk);
    }

    // Big-endian unsigned number; bounds are checked by the callers.
    protected static long readNumber(byte[] data, int offset, int length) {
        // Masking with 0xFF keeps bytes unsigned, so FF adds 255 rather than -1. For example,
        // bytes 01 2C give (1 << 8) + 44 = 300.
        long value = 0;
        for (int index = offset; index < offset + length; ++index)
            value = (value << 8) + (data[index] & 0xFF);
        return value;
    }

    @Override
    public String toString() {
        String result = new String();
        // Lists only fields declared on the runtime subclass, one "name=value" per line, without
        // inherited ones. setAccessible lets it read the private fields, and if a read fails the
        // value is printed as null.
        Class clazz = getClass();
        Field[] fields = ((Class) clazz).getDeclaredFields();
        for (Field field : fields) {
            result = (String) result + field.getName() + "=";
            field.setAccessible(true);
            Object value = null;
            try {
                value = field.get(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            result = (String) result + value + "\n";
        }
        return (String) result;
    }
}
