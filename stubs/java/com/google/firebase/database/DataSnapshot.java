// Stand-in for the Firebase Realtime Database used by this app in tests/host runs, kept in memory for the life of the process.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The data at a location when an event was raised. It never changes afterwards. */
public class DataSnapshot {
    private final Object value;
    private final List<String> orderBy;

    DataSnapshot(Object value, List<String> orderBy) {
        this.value = value;
        this.orderBy = orderBy;
    }

    /** The leaf (String, Boolean, Long or Double), a Map for a node with children, or null. */
    public Object getValue() {
        return copy(value);
    }

    /**
     * The value as String, Boolean, Integer, Long, Double or Float (numbers convert between
     * each other), or as a new instance of a class with a public no-argument constructor, filled
     * through its public setters or fields. null where nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    /** pathString may hold several keys separated by '/'. */
    public DataSnapshot child(String pathString) {
        return new DataSnapshot(FirebaseDatabase.get(value, DatabaseReference.keys(pathString)), null);
    }

    /** In key order, or ordered by the child's value for a snapshot of orderByChild. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child, null));
            }
        }
        if (orderBy != null) {
            Collections.sort(children, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    return compareValues(FirebaseDatabase.get(a.value, orderBy),
                            FirebaseDatabase.get(b.value, orderBy));
                }
            });
        }
        return Collections.unmodifiableList(children);
    }

    /** null, then false, true, numbers, strings, and nodes with children; the sort is stable. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Number) {
            return 2;
        }
        if (v instanceof String) {
            return 3;
        }
        return 4;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = FirebaseDatabase.newNode();
        for (Map.Entry<String, Object> e : FirebaseDatabase.asNode(node).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    static Object convert(Object node, Class<?> type) {
        if (node == null) {
            return null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(node)) {
            return copy(node);
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (boxed == Integer.class) {
                return n.intValue();
            }
            if (boxed == Long.class) {
                return n.longValue();
            }
            if (boxed == Double.class) {
                return n.doubleValue();
            }
            if (boxed == Float.class) {
                return n.floatValue();
            }
        }
        if (node instanceof Map && boxed != String.class && boxed != Boolean.class
                && !Number.class.isAssignableFrom(boxed)) {
            return toObject(FirebaseDatabase.asNode(node), type);
        }
        throw new ClassCastException("Can't convert " + node.getClass().getSimpleName()
                + " to " + type.getName());
    }

    /** Fills a new instance key by key; keys with no setter or field are skipped. */
    private static Object toObject(Map<String, Object> node, Class<?> type) {
        try {
            Object object = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : node.entrySet()) {
                Method setter = setter(type, e.getKey());
                Field field = setter == null ? field(type, e.getKey()) : null;
                if (setter != null) {
                    setter.invoke(object, convert(e.getValue(), setter.getParameterTypes()[0]));
                } else if (field != null) {
                    field.set(object, convert(e.getValue(), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't convert to " + type.getName(), e);
        }
    }

    private static Method setter(Class<?> type, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String key) {
        for (Field f : type.getFields()) {
            int modifiers = f.getModifiers();
            if (f.getName().equals(key) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                return f;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }
}
