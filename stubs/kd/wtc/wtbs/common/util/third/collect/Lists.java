// Replacement of the wtbs module: list factories.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.Arrays;

public class Lists {

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
        ArrayList<E> list = new ArrayList<>();
        elements.forEach(list::add);
        return list;
    }
}
