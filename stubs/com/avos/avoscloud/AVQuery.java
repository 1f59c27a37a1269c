// Stand-in for the AVOS Cloud SDK's AVQuery: runs against the in-process store kept by AVOSCloud.
// Conditions are ANDed; results are copies of the rows, with included pointer keys (dotted paths
// too) filled in and other pointers carrying only their objectId.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each builder method only records state (conditions, include paths, sort key, skip and limit),
 * and nothing reads the store until find or deleteAllInBackground calls rows() under
 * AVOSCloud.LOCK. rows() keeps each row that passes every condition in matches, sorts by orderKey
 * when one is set, then cuts out the skip and limit window. find copies each kept row into a new
 * object through fill, and deleteAllInBackground removes the same rows by objectId. The callback
 * gets its result only after this synchronous work is done.
 */
public class AVQuery<T extends AVObject> {

    // Every query reads the store itself, so the policy changes nothing here.
    public enum CachePolicy {
        CACHE_THEN_NETWORK, NETWORK_ELSE_CACHE
    }

    private static final int EQUAL = 0;
    private static final int EXISTS = 1;
    private static final int LESS_THAN = 2;
    private static final int WITHIN_KM = 3;
    private static final int AT_MOST = 4;

    private static final class Condition {
        final int type;
        final String key;
        final Object value;
        final double kilometers;

        Condition(int type, String key, Object value, double kilometers) {
            this.type = type;
            this.key = key;
            this.value = value;
            this.kilometers = kilometers;
        }
    }

    private final String className;
    private final List<Condition> conditions = new ArrayList<>();
    private final Set<String> includes = new HashSet<>();
    private String orderKey;
    private boolean descending;
    /**
     * -1 means no limit, so every matching row comes back, unlike the real SDK, which applies a
     * default limit of 100 when none is set.
     */
    private int limit = -1;
    private int skip;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<T>(className);
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.add(new Condition(EQUAL, key, value, 0));
        return this;
    }

    public AVQuery<T> whereExists(String key) {
        conditions.add(new Condition(EXISTS, key, null, 0));
        return this;
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        conditions.add(new Condition(LESS_THAN, key, value, 0));
        return this;
    }

    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        conditions.add(new Condition(AT_MOST, key, value, 0));
        return this;
    }

    public AVQuery<T> whereWithinKilometers(String key, AVGeoPoint point, double maxDistance) {
        conditions.add(new Condition(WITHIN_KM, key, point, maxDistance));
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        orderKey = key;
        descending = false;
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        orderKey = key;
        descending = true;
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        return limit(limit);
    }

    public AVQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    public void findInBackground(FindCallback<T> callback) {
        AVOSCloud.deliver(callback, find(), null);
    }

    public void deleteAllInBackground(DeleteCallback callback) {
        synchronized (AVOSCloud.LOCK) {
            Map<String, Map<String, Object>> table = AVOSCloud.table(className);
            for (Map<String, Object> row : rows()) {
                table.remove(row.get("objectId"));
            }
        }
        AVOSCloud.deliver(callback, null, null);
    }

    @SuppressWarnings("unchecked")
    List<T> find() {
        synchronized (AVOSCloud.LOCK) {
            List<T> result = new ArrayList<>();
            for (Map<String, Object> row : rows()) {
                result.add((T) AVOSCloud.create(className).fill(row, includes, ""));
            }
            return result;
        }
    }

    // The matching rows, ordered, after skip and limit.
    private List<Map<String, Object>> rows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : AVOSCloud.table(className).values()) {
            if (matches(row)) {
                rows.add(row);
            }
        }
        if (orderKey != null) {
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    int c = compareValues(a.get(orderKey), b.get(orderKey));
                    return descending ? -c : c;
                }
            });
        }
        int from = Math.min(skip, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private boolean matches(Map<String, Object> row) {
        for (Condition condition : conditions) {
            Object value = row.get(condition.key);
            boolean ok;
            if (condition.type == EQUAL) {
                ok = equalsValue(value, condition.value);
            } else if (condition.type == EXISTS) {
                ok = value != null;
            } else if (condition.type == LESS_THAN) {
                ok = value != null && compareValues(value, condition.value) < 0;
            } else if (condition.type == AT_MOST) {
                ok = value != null && compareValues(value, condition.value) <= 0;
            } else {
                ok = value instanceof AVGeoPoint
                        && kilometers((AVGeoPoint) value, (AVGeoPoint) condition.value) <= condition.kilometers;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // A pointer matches an object with its objectId; an array matches when it holds the value.
    private static boolean equalsValue(Object stored, Object wanted) {
        if (stored instanceof List) {
            for (Object item : (List<?>) stored) {
                if (equalsValue(item, wanted)) {
                    return true;
                }
            }
            return false;
        }
        if (wanted instanceof AVObject) {
            String id = ((AVObject) wanted).getObjectId();
            return stored instanceof AVObject.Pointer && id != null
                    && id.equals(((AVObject.Pointer) stored).objectId);
        }
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return wanted == null ? stored == null : wanted.equals(stored);
    }

    // Missing values sort first; dates, numbers, strings and booleans by their natural order.
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }

    // Great-circle distance (haversine) on a sphere of the Earth's mean radius.
    private static double kilometers(AVGeoPoint a, AVGeoPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
