package com.bririren.epb_handheld.common;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// Keeps a Serializable object in preferences as Base64 text.
public class SharedPreferenceUtil {
    public static void saveSerializableObject(SharedPreferences sharedPref, String key, Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        sharedPref.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
    }

    // Throws when the key is absent or unreadable; the callers then fall back to a new object.
    public static Object getSerializableObject(SharedPreferences sharedPref, String key) throws Exception {
        String text = sharedPref.getString(key, null);
        if (text == null) {
            throw new Exception("no " + key);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
