// Stand-in for the sibling module's kd.macc.cad.common.output.AllocResult: the result of a material
// allocation import (a plain bean that travels as fastjson text). A fresh result counts as successful.
package kd.macc.cad.common.output;

import java.util.List;
import java.util.Map;

public class AllocResult {
    private boolean success = true;
    private int totalCount;
    private int successCount;
    private int failCount;
    private Map<String, String> reasonMap;
    private List<String[]> errorList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /** Bill key to reason; also the keys "success", "false", "useAmountIsEmptyTip" and "successQty". */
    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    /** Rows of {title, "Error", message}. */
    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }
}
