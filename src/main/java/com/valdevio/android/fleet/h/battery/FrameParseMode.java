package com.valdevio.android.fleet.h.battery;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * A frame layout from the controller metadata that ControllerMetadataCallback stores in
 * bluetoothPrefs (JSON: fields by property name; log layouts add verified, start and size).
 * A frame is uppercase hex bytes separated by single spaces; its last two bytes are a counter,
 * never data. {@link #current} is the live ("read") layout in use: null until the first live
 * frame of a connection, set back to null by {@link #reset()}.
 */
public class FrameParseMode {
    public static volatile FrameParseMode current;

    public static void reset() {
        current = null;
    }

    /**
     * One value: len bytes big-endian at "at", raw / div, two's complement when signed; with
     * bit, that flag bit (0 = lowest) of the byte at "at" as 1 or 0.
     */
    static class Field {
        int at;
        int len = 1;
        double div = 1;
        boolean signed;
        Integer bit;
    }

    Map<String, Field> fields;
    Field verified;
    int start;
    int size;

    private static final Map<Class<?>, Map<String, Method>> SETTERS = new ConcurrentHashMap<>();

    /** The stored layout under the bluetoothPrefs key, or null when none is stored or it is unreadable. */
    static FrameParseMode load(Context context, String key) {
        String json = context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).getString(key, null);
        if (json == null) return null;
        try {
            FrameParseMode mode = new Gson().fromJson(json, FrameParseMode.class);
            return mode == null || mode.fields == null ? null : mode;
        } catch (RuntimeException e) {
            Timber.w(e, "frame format %s unreadable", key);
            return null;
        }
    }

    static int[] bytes(String hex) {
        String[] tokens = hex.trim().split("\\s+");
        int[] bytes = new int[tokens.length];
        for (int index = 0; index < tokens.length; index++) {
            bytes[index] = Integer.parseInt(tokens[index], 16) & 0xFF;
        }
        return bytes;
    }

    /** The field's value, from the bytes at offset + field.at; throws when it reaches limit. */
    static double value(Field field, int[] bytes, int offset, int limit) {
        int at = offset + field.at;
        if (field.bit != null) {
            if (field.at < 0 || at >= limit || field.bit < 0 || field.bit > 7) throw new IllegalArgumentException("flag outside the frame");
            return (bytes[at] >> field.bit) & 1;
        }
        if (field.at < 0 || field.len < 1 || field.len > 7 || at + field.len > limit) throw new IllegalArgumentException("value outside the frame");
        long raw = 0;
        for (int index = 0; index < field.len; index++) raw = (raw << 8) | bytes[at + index];
        if (field.signed && raw >= 1L << (8 * field.len - 1)) raw -= 1L << (8 * field.len);
        return raw / field.div;
    }

    /** Sets each field on target through its Kotlin setter; names target has no property for are ignored. */
    void fill(Object target, int[] bytes, int offset, int limit) {
        Map<String, Method> setters = setters(target.getClass());
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            Method setter = setters.get(setterName(entry.getKey()));
            if (setter == null) continue;
            double value = value(entry.getValue(), bytes, offset, limit);
            Class<?> type = setter.getParameterTypes()[0];
            Object argument;
            if (type == boolean.class) argument = value != 0;
            else if (type == int.class) argument = (int) value;
            else if (type == long.class) argument = (long) value;
            else if (type == float.class) argument = (float) value;
            else argument = value;
            try {
                setter.invoke(target, argument);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The verified bit of a log frame; false when the layout names none. */
    boolean isVerified(int[] bytes) {
        return verified != null && value(verified, bytes, 0, bytes.length - 2) != 0;
    }

    /** Offsets of the whole log records from start up to the counter, all-zero records left out. */
    List<Integer> recordOffsets(int[] bytes) {
        if (size <= 0 || start < 0) throw new IllegalArgumentException("log format without records");
        List<Integer> offsets = new ArrayList<>();
        for (int offset = start; offset + size <= bytes.length - 2; offset += size) {
            for (int index = offset; index < offset + size; index++) {
                if (bytes[index] != 0) {
                    offsets.add(offset);
                    break;
                }
            }
        }
        return offsets;
    }

    // Kotlin names the setter of "isHeadlightOn" setHeadlightOn and that of "speed" setSpeed.
    private static String setterName(String property) {
        if (property.length() > 2 && property.startsWith("is") && Character.isUpperCase(property.charAt(2))) {
            return "set" + property.substring(2);
        }
        return property.isEmpty() ? "" : "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    }

    private static Map<String, Method> setters(Class<?> type) {
        Map<String, Method> setters = SETTERS.get(type);
        if (setters == null) {
            setters = new HashMap<>();
            for (Method method : type.getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) setters.put(method.getName(), method);
            }
            SETTERS.put(type, setters);
        }
        return setters;
    }
}
