/*
 * Converts between Java objects and the byte arrays kept in Redis. Strings such as queue names
 * become UTF-8 bytes, and values go through Java serialization, so both ends need the same
 * classes.
 */
package com.ls.athena.message.redis.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

/** 对象与redis中字节数组之间的转换 */
public class BytesCoverUtil {
    /**
     * Looked up once; getBytes(Charset) also throws no checked exception, unlike getBytes(String).
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] getBytes(String str) {
        return str.getBytes(UTF8);
    }

    /** Java serialization; an object that is not serializable throws. */
    public static byte[] converToDataBySelf(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            // Closing flushes the object stream's buffer into bos, so toByteArray sees the
            // complete data.
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            // The IOException, including a NotSerializableException, is wrapped so callers need no
            // try block.
            throw new RuntimeException(e);
        }
    }

    /** The inverse of converToDataBySelf. */
    public static Object coverToValueBySelf(byte[] bytes) throws IOException, ClassNotFoundException {
        // Decoding bytes that were not written by converToDataBySelf fails with a
        // StreamCorruptedException or a ClassNotFoundException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
