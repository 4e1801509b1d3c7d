// Platform stand-in: a data entity, a named bag of values with dotted paths ("org.id").
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject implements Serializable {
    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return values.get(key);
        }
        DynamicObject ref = getDynamicObject(key.substring(0, dot));
        return ref == null ? null : ref.get(key.substring(dot + 1));
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }

    public Object getPkValue() {
        return getLong("id");
    }

    public DataEntityType getDataEntityType() {
        return new DataEntityType(entityName);
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public static class DataEntityType {
        private final String name;

        DataEntityType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class DataEntityState implements Serializable {
        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
