package com.briravik.android.internal;

import android.util.Log;

import com.briravik.android.core.Persist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps obfuscated class names in events back to their original names, through the ProGuard
 * mapping file that the app ships as the Java resource heap_mapping.txt. Without one, events pass
 * unchanged.
 */
public class DeobfuscatingPersist implements Persist {

    private static final String TAG = "Heap";
    private static final String MAPPING_RESOURCE = "heap_mapping.txt";

    private final Persist next;
    private Map<String, String> originalNames;

    public DeobfuscatingPersist(Persist next) {
        this.next = next;
    }

    @Override
    public void persist(EventProtos.Event event) {
        Map<String, String> names = getOriginalNames();
        if (!names.isEmpty()) {
            EventProtos.Event.Builder builder = event.toBuilder()
                    .setActivity(original(names, event.getActivity()))
                    .setFragment(original(names, event.getFragment()));
            if (event.hasClick()) {
                builder.setClick(event.getClick().toBuilder()
                        .setViewClass(original(names, event.getClick().getViewClass())));
            }
            event = builder.build();
        }
        next.persist(event);
    }

    private static String original(Map<String, String> names, String name) {
        String original = names.get(name);
        return original == null ? name : original;
    }

    // Class lines of a mapping file read "original.Name -> obfuscated.Name:".
    private synchronized Map<String, String> getOriginalNames() {
        if (originalNames == null) {
            originalNames = new HashMap<>();
            InputStream in = DeobfuscatingPersist.class.getClassLoader()
                    .getResourceAsStream(MAPPING_RESOURCE);
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split(" -> ");
                        if (parts.length == 2 && !line.startsWith(" ") && line.endsWith(":")) {
                            originalNames.put(parts[1].substring(0, parts[1].length() - 1), parts[0]);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Could not read " + MAPPING_RESOURCE + ": " + e);
                }
            }
        }
        return originalNames;
    }
}
