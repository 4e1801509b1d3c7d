// Platform stand-in: a query condition; answers "=" and "in", a reference compared by its id.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject dataEntity) {
        Object actual = dataEntity.get(property);
        Object own = actual instanceof DynamicObject || actual instanceof Number ? dataEntity.getLong(property) : actual;
        // Any operator but "in" acts as "=" here, unlike the platform filter, which supports more.
        Collection<?> accepted = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        return accepted.stream().anyMatch(v -> Objects.equals(v instanceof Number ? ((Number) v).longValue() : v, own));
    }
}
