package com.google.firebase.database;

/*
 * Stand-in for the Firebase realtime database client's DataSnapshot (see FirebaseDatabase): a
 * private copy of the value at one path. getValue(Class) fills an object's public fields by name
 * (Map fields with their declared value type), or casts to String, Boolean, Long, Integer or
 * Double; getValue() gives nodes as HashMaps.
 */

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /**
     * Children in key order, which for push keys is the order they were made.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return fromTree(value, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) fromTree(value, valueType);
    }

    private static HashMap<String, Object> toMap(Object node, Type valueType) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), fromTree(entry.getValue(), valueType));
        }
        return map;
    }

    private static Object fromTree(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            return toMap(node, ((ParameterizedType) type).getActualTypeArguments()[1]);
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class || c == Map.class) {
            return node instanceof Map ? toMap(node, Object.class) : node;
        }
        if (c == String.class) {
            return (String) node;
        }
        if (c == Boolean.class || c == boolean.class) {
            return (Boolean) node;
        }
        if (c == Long.class || c == long.class) {
            return ((Number) node).longValue();
        }
        if (c == Integer.class || c == int.class) {
            return ((Number) node).intValue();
        }
        if (c == Double.class || c == double.class) {
            return ((Number) node).doubleValue();
        }
        Map<?, ?> fields = (Map<?, ?>) node;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Field field : c.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && fields.containsKey(field.getName())) {
                    field.set(object, fromTree(fields.get(field.getName()), field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot map to " + c.getName(), e);
        }
    }
}
