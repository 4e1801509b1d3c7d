// Platform stand-in: an in-memory store of data entities by entity name; ids come from genId.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong();
    private final Map<Long, DynamicObject> entities;

    public HRBaseServiceHelper(String entityName) {
        synchronized (STORE) {
            this.entities = STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
        }
    }

    public static long genId() {
        return LAST_ID.incrementAndGet();
    }

    /** All fields of the stored entities that meet every filter. */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        synchronized (STORE) {
            // The fields argument is ignored, so whole stored objects come back, unlike the
            // platform helper, which loads only the named fields.
            return entities.values().stream().filter(d -> Arrays.stream(filters).allMatch(f -> f.test(d))).toArray(DynamicObject[]::new);
        }
    }

    public void save(DynamicObject[] dataEntities) {
        synchronized (STORE) {
            for (DynamicObject dataEntity : dataEntities) {
                if (dataEntity.getLong("id") == 0L) {
                    dataEntity.set("id", genId());
                }
                dataEntity.getDataEntityState().setFromDatabase(true);
                entities.put(dataEntity.getLong("id"), dataEntity);
            }
        }
    }
}
