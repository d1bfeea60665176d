package cn.j.guang.library.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** A new, modifiable list of the items. */
    @SafeVarargs
    public static <T> ArrayList<T> asList(T... items) {
        ArrayList<T> list = new ArrayList<>();
        if (items != null) {
            Collections.addAll(list, items);
        }
        return list;
    }

    @SafeVarargs
    public static <T> ArrayList<T> toList(T... items) {
        return asList(items);
    }
}
