// Platform stand-in: the overlap-check extension event; no extension plug-in exempts a vacation type here.
package kd.sdk.wtc.wtabm.business.va;

import java.util.HashSet;
import java.util.Set;

public class OnCheckVaApplyOverlapEvent {
    private final Set<Long> needNotCheckedOverlapVaTypes = new HashSet<>();

    public Set<Long> getNeedNotCheckedOverlapVaTypes() {
        return needNotCheckedOverlapVaTypes;
    }
}
