/*
 * Builds small mutable maps that keep insertion order; each overload builds the map with one pair
 * fewer and then puts its last pair, so a repeated key keeps its first position but takes the
 * later value.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small mutable maps in one expression; keys keep the given order.
 */
public final class MapInitHelper {

    private MapInitHelper() {
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1) {
        // Null keys and values are accepted, since LinkedHashMap allows them.
        Map<K, V> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2) {
        Map<K, V> map = ofMap(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = ofMap(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> map = ofMap(k1, v1, k2, v2, k3, v3);
        map.put(k4, v4);
        return map;
    }
}
