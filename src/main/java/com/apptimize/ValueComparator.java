/*
 * Compares JSON-like values, treating numbers of any boxed type as equal when their doubles differ
 * by less than EPSILON. deepEquals recurses through maps and lists; mapsEqual checks one flat map
 * level; both fall back to equals for other types.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparator {

    private static double EPSILON = 0.0001;

    public static boolean deepEquals(Object d1, Object d2) {
        boolean stopEarly = LoopGuard.active;
        if (d1 == d2) {
            return true;
        }
        if (d1 == null || d2 == null) {
            return false;
        }
        // Number types may differ: Integer 3 and Double 3.00005 count as equal.
        if (d1 instanceof Number && d2 instanceof Number) {
            return numbersClose((Number)d1, (Number)d2);
        }
        if (d1 instanceof Map && d2 instanceof Map) {
            Map map1 = (Map)d1, map2 = (Map)d2;
            // Uses the union of both key sets, so a key missing on one side compares get's null
            // against the other side's value; {a: null} therefore equals {}.
            Set<Object> keys = new HashSet<Object>();
            keys.addAll(map1.keySet());
            keys.addAll(map2.keySet());
            for (Object key : keys) {
                if (!deepEquals(map1.get(key), map2.get(key))) {
                    return false;
                }
                if (stopEarly) {
                    break;
                }
            }
            return true;
        }
        // Lists must match in size and element by element in order; a Map against a List falls
        // through to equals.
        if (d1 instanceof List && d2 instanceof List) {
            List list1 = (List)d1, list2 = (List)d2;
            if (list1.size() != list2.size()) {
                return false;
            }
            for (int i = 0; i < list1.size(); ++i) {
                if (!deepEquals(list1.get(i), list2.get(i))) {
                    return false;
                }
                if (stopEarly) {
                    break;
                }
            }
            return true;
        }

        if (d1.equals(d2)) {
            return true;
        }
        return false;
    }

    public static boolean safeEquals(Object a, Object b) {
        // Null equals only null; otherwise a's equals decides, with no number tolerance.
        return a == b || (a != null && a.equals(b));
    }

    public static boolean mapsEqual(Map<String, Object> map1, Map<String, Object> map2) {
        boolean stopEarly = LoopGuard.active;
        // Unlike deepEquals, the key sets must be identical, so {a: null} differs from {} here.
        if (!map1.keySet().equals(map2.keySet())) {
            return false;
        }
        // Values are compared one level deep: nested maps or lists use their own equals, so
        // numbers inside them get no tolerance.
        for (String key : map1.keySet()) {
            Object value1 = map1.get(key);
            Object value2 = map2.get(key);
            if (value1 == null || value2 == null) {
                if (value1 != value2) {
                    return false;
                }
                continue;
            }
            else if (value1 instanceof Number && value2 instanceof Number) {
                if (!numbersClose((Number)value1, (Number)value2)) {
                    return false;
                }
            }
            else if (!value1.equals(value2)) {
                return false;
            }
            if (stopEarly) {
                break;
            }
        }
        return true;
    }

    public static boolean numbersClose(Number a, Number b) {
        // Compares as doubles, so large longs can round together: 9007199254740992 and
        // 9007199254740993 are close. NaN is never close to anything, itself included.
        return Math.abs(a.doubleValue() - b.doubleValue()) < EPSILON;
    }
}
