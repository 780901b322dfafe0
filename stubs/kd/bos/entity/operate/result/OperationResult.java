// Stand-in for the platform's operation result (host program, not rebuilt).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds = new ArrayList<>();

    public OperationResult(boolean success, List<?> successPkIds) {
        this.success = success;
        this.successPkIds.addAll(successPkIds);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
