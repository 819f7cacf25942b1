/*
 * Persist decorator that rewrites the activity, fragment and clicked view's class names through a
 * mapping read once from the heap_mapping.txt class-path resource, then forwards the event. Names
 * absent from the mapping are kept, and with no resource or no matching lines the map is empty and
 * events pass through unchanged.
 */
package com.briravik.android.internal;

import com.briravik.android.core.Persist;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

// Maps class names back through the ProGuard mapping that the app ships as heap_mapping.txt.
public class DeobfuscatingPersist implements Persist {

    private final Persist next;
    /**
     * Null until the first persist; built and cached under the object lock, so the resource is
     * read at most once.
     */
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
                    .getResourceAsStream("heap_mapping.txt");
            if (in != null) {
                try (Scanner lines = new Scanner(in, "UTF-8")) {
                    while (lines.hasNextLine()) {
                        String line = lines.nextLine();
                        // Lines with leading spaces or extra words fail the whole-line match. For
                        // "com.app.Main -> a.b:" the split gives "com.app.Main" and "a.b", stored
                        // as a.b mapping to com.app.Main.
                        if (line.matches("\\S+ -> \\S+:")) {
                            String[] names = line.split(" -> |:");
                            originalNames.put(names[1], names[0]);
                        }
                    }
                }
            }
        }
        return originalNames;
    }
}
