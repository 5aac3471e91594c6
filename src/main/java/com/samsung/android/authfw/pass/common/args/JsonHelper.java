/*
 * Owns the single Gson of the message classes, configured to leave HTML characters unescaped and
 * to write a ParcelFileDescriptor as an integer key. Writing stores the descriptor in a static map
 * under a fresh key. Reading the key takes the descriptor back out of the same map, so it can be
 * recovered only inside this process and only once.
 */
package com.samsung.android.authfw.pass.common.args;

import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one Gson of the SDK's JSON messages. A file descriptor in a message (data too large for
 * the binder) is written as the number of an entry in this process's table of descriptors in
 * transit, and read back from it once.
 */
public class JsonHelper {
    private static final Map<Integer, ParcelFileDescriptor> IN_TRANSIT = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and is atomic, so concurrent writes get distinct keys: the first descriptor
     * written gets 1, the next gets 2.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(ParcelFileDescriptor.class, new TypeAdapter<ParcelFileDescriptor>() {
                @Override
                public void write(JsonWriter out, ParcelFileDescriptor value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    int id = NEXT_ID.getAndIncrement();
                    IN_TRANSIT.put(id, value);
                    out.value(id);
                }

                @Override
                public ParcelFileDescriptor read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // remove makes each key single-use: a second read of the same key, or a key
                    // never written here, gives null. An entry that is written but never read
                    // stays in the map.
                    return IN_TRANSIT.remove(in.nextInt());
                }
            }).create();

    protected JsonHelper() {
    }

    public static Gson getGson() {
        return GSON;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
