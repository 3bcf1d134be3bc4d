/*
 * Deep-copies a serializable object by serializing it into an in-memory byte array and
 * deserializing a fresh object graph from those bytes.
 */
package com.bravetor.zontes.navi_m.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CommonUtils {
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T objectClone(T src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOut);
        // Every object reachable from src must also be serializable, or this throws; a null src
        // comes back as null.
        objectOutputStream.writeObject(src);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream objectInputStream = new ObjectInputStream(byteIn);
        // The unchecked cast holds because the bytes were just written from a T.
        return (T) objectInputStream.readObject();
    }
}
