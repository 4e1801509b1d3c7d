// Replacement of the wtbs module: batch bill services.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;

public class BatchBillUnifyService {
    private static final BatchBillUnifyService INSTANCE = new BatchBillUnifyService();

    public static BatchBillUnifyService getInstance() {
        return INSTANCE;
    }

    /** the entities that have no error among the given errors */
    public List<ExtendedDataEntity> getSuccessDataEntities(ExtendedDataEntity[] dataEntities, Map<ExtendedDataEntity, List<String>> validateErrors) {
        return Arrays.stream(dataEntities).filter(e -> !validateErrors.containsKey(e)).collect(Collectors.toList());
    }
}
