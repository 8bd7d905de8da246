// Stand-in for the Firebase Realtime Database used by this app in tests/host runs, kept in memory for the life of the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One tree per process. A node is null (nothing stored), a leaf (String, Boolean, Long or Double)
 * or a map of key to non-null node. Writes copy the maps along the written path and never change
 * a stored map, so a snapshot may keep a node as it was.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Keys that are 32-bit integers come first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a);
            Integer y = intKey(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized void write(List<String> path, Object value) {
        Object oldRoot = root;
        Object newRoot = put(oldRoot, path, 0, toTree(value));
        if (Objects.equals(oldRoot, newRoot)) {
            return;
        }
        root = newRoot;
        for (Registration r : new ArrayList<>(registrations)) {
            Object after = get(newRoot, r.query.path);
            if (!Objects.equals(get(oldRoot, r.query.path), after)) {
                post(r);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        registrations.add(r);
        post(r);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.sameAs(query)) {
                registrations.remove(i);
            }
        }
    }

    /** Fixed-width hex of the time and a counter, so later keys sort after earlier ones. */
    synchronized String newPushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        pushCount++;
        return String.format(Locale.ROOT, "-%012x%08x", lastPushTime, pushCount);
    }

    /**
     * The listener gets the value as it stands when the callback runs, not when it was posted,
     * and nothing when that value equals the one it got last.
     */
    private void post(final Registration r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                synchronized (FirebaseDatabase.this) {
                    value = get(root, r.query.path);
                    if (!registrations.contains(r) || (r.delivered && Objects.equals(r.last, value))) {
                        return;
                    }
                    r.delivered = true;
                    r.last = value;
                    if (r.once) {
                        registrations.remove(r);
                    }
                }
                r.listener.onDataChange(new DataSnapshot(value, r.query.orderBy));
            }
        });
    }

    /** The node at path below node, or null. */
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path; maps left empty become null. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = newNode();
        if (node instanceof Map) {
            copy.putAll(asNode(node));
        }
        String key = path.get(i);
        Object child = put(copy.get(key), path, i + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * Turns a written value into a node: numbers become Long when whole, else Double; maps, lists
     * and other objects (their public fields and getters) become maps without null entries.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
                double d = ((Number) value).doubleValue();
                if (d == (long) d) {
                    return Long.valueOf((long) d);
                }
                return Double.valueOf(d);
            }
            return Long.valueOf(((Number) value).longValue());
        }
        Map<String, Object> node = newNode();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    putChild(node, String.valueOf(e.getKey()), e.getValue());
                }
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    putChild(node, String.valueOf(i), list.get(i));
                }
            } else {
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        putChild(node, f.getName(), f.get(value));
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String property = getterProperty(m);
                    if (property != null) {
                        putChild(node, property, m.invoke(value));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + value.getClass().getName(), e);
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child == null) {
            node.remove(DatabaseReference.checkKey(key));
        } else {
            node.put(DatabaseReference.checkKey(key), child);
        }
    }

    /** "code" for getCode(), "on" for a boolean isOn(); null for other methods. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        int start;
        if (name.startsWith("get") && name.length() > 3) {
            start = 3;
        } else if (name.startsWith("is") && name.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            start = 2;
        } else {
            return null;
        }
        return Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
    }

    static Map<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asNode(Object node) {
        return (Map<String, Object>) node;
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? Integer.valueOf((int) n) : null;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        /** Whether the listener got a value yet, and the last one it got. */
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
