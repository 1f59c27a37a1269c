// Stand-in for the AVOS Cloud SDK's AVObject: one row of a class (table) in the in-process store
// kept by AVOSCloud. Saves, increments, deletes and fetches happen on that store at once; the
// callback then runs on the main thread. An object read from the store is a copy of its row.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject {

    // How a row stores a reference to another object.
    static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    // Local values: other objects appear as AVObject (pointer-only unless included).
    final Map<String, Object> data = new HashMap<>();
    // Keys put since the last save, and increments waiting to be applied by the next save.
    private final Set<String> dirty = new HashSet<>();
    private final Map<String, Number> increments = new HashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = AVOSCloud.create(className);
        object.objectId = objectId;
        return object;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
        increments.remove(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public Number getNumber(String key) {
        Object value = data.get(key);
        return value instanceof Number ? (Number) value : null;
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public AVFile getAVFile(String key) {
        return (AVFile) data.get(key);
    }

    public AVObject getAVObject(String key) {
        return (AVObject) data.get(key);
    }

    public AVUser getAVUser(String key) {
        return (AVUser) data.get(key);
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        return (AVGeoPoint) data.get(key);
    }

    public void increment(String key) {
        increment(key, 1);
    }

    // The local value changes at once; the next save adds the amount to the stored value and
    // brings the stored result back into this object.
    public void increment(String key, Number amount) {
        data.put(key, add(data.get(key), amount));
        increments.put(key, add(increments.get(key), amount));
    }

    // Saves always bring incremented values back from the store, so there is nothing to switch.
    public void setFetchWhenSave(boolean fetchWhenSave) {
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        AVOSCloud.deliver(callback, null, saveNow());
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    public void deleteInBackground(DeleteCallback callback) {
        synchronized (AVOSCloud.LOCK) {
            if (objectId != null) {
                AVOSCloud.table(className).remove(objectId);
            }
        }
        AVOSCloud.deliver(callback, null, null);
    }

    public void fetchInBackground(GetCallback<AVObject> callback) {
        AVOSCloud.deliver(callback, this, fetchNow());
    }

    public void refreshInBackground(RefreshCallback<AVObject> callback) {
        AVOSCloud.deliver(callback, this, fetchNow());
    }

    // A new object gets a row with all its values; an object with an objectId updates only the
    // keys put since its last save (creating the row under that id if there is none).
    AVException saveNow() {
        synchronized (AVOSCloud.LOCK) {
            Map<String, Map<String, Object>> table = AVOSCloud.table(className);
            Map<String, Object> row = objectId == null ? null : table.get(objectId);
            Set<String> keys = row == null ? data.keySet() : dirty;
            Map<String, Object> changes = new HashMap<>();
            try {
                for (String key : keys) {
                    if (!increments.containsKey(key)) {
                        changes.put(key, toStored(data.get(key)));
                    }
                }
            } catch (AVException e) {
                return e;
            }
            Date now = AVOSCloud.now();
            if (row == null) {
                if (objectId == null) {
                    objectId = AVOSCloud.randomHex(24);
                }
                row = new HashMap<>();
                row.put("objectId", objectId);
                row.put("createdAt", now);
                createdAt = now;
                table.put(objectId, row);
            }
            row.putAll(changes);
            for (Map.Entry<String, Number> increment : increments.entrySet()) {
                Number value = add(row.get(increment.getKey()), increment.getValue());
                row.put(increment.getKey(), value);
                data.put(increment.getKey(), value);
            }
            row.put("updatedAt", now);
            updatedAt = now;
            dirty.clear();
            increments.clear();
            return null;
        }
    }

    // Replaces the local values with the stored row; pointers come back without their data.
    AVException fetchNow() {
        synchronized (AVOSCloud.LOCK) {
            Map<String, Object> row = objectId == null ? null : AVOSCloud.table(className).get(objectId);
            if (row == null) {
                return new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
            }
            data.clear();
            dirty.clear();
            increments.clear();
            fill(row, Collections.<String>emptySet(), "");
            return null;
        }
    }

    // Copies a row into this object. includes holds the included key paths ("imageInfo.user");
    // prefix is the path of this object below the query's class ("" at the top).
    AVObject fill(Map<String, Object> row, Set<String> includes, String prefix) {
        objectId = (String) row.get("objectId");
        createdAt = (Date) row.get("createdAt");
        updatedAt = (Date) row.get("updatedAt");
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("objectId") && !key.equals("createdAt") && !key.equals("updatedAt")
                    && !key.equals("password")) {
                data.put(key, fromStored(entry.getValue(), includes, prefix + key));
            }
        }
        return this;
    }

    static Object toStored(Object value) throws AVException {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            if (object.objectId == null) {
                AVException e = object.saveNow();
                if (e != null) {
                    throw e;
                }
            }
            return new Pointer(object.className, object.objectId);
        }
        if (value instanceof AVFile) {
            AVException e = ((AVFile) value).store();
            if (e != null) {
                throw e;
            }
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        return value;
    }

    static Object fromStored(Object value, Set<String> includes, String path) {
        if (value instanceof Pointer) {
            Pointer pointer = (Pointer) value;
            Map<String, Object> target = null;
            for (String include : includes) {
                if (include.equals(path) || include.startsWith(path + ".")) {
                    target = AVOSCloud.table(pointer.className).get(pointer.objectId);
                    break;
                }
            }
            // A pointer to a deleted row stays a bare pointer.
            if (target != null) {
                return AVOSCloud.create(pointer.className).fill(target, includes, path + ".");
            }
            return createWithoutData(pointer.className, pointer.objectId);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(fromStored(item, includes, path));
            }
            return list;
        }
        return value;
    }

    static Number add(Object a, Number b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return (a instanceof Number ? ((Number) a).doubleValue() : 0) + b.doubleValue();
        }
        long sum = (a instanceof Number ? ((Number) a).longValue() : 0) + b.longValue();
        if (sum == (int) sum) {
            return (int) sum;
        }
        return sum;
    }

    // Two objects of one row are equal; an object without an objectId equals only itself.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (objectId == null || !(o instanceof AVObject)) {
            return false;
        }
        AVObject other = (AVObject) o;
        return className.equals(other.className) && objectId.equals(other.objectId);
    }

    @Override
    public int hashCode() {
        return objectId == null ? System.identityHashCode(this) : (className + objectId).hashCode();
    }
}
