// Stand-in for the sibling module's result holder of one check item (the type returned by
// kd.macc.cad.common.check.AbstractSingleCalcCheckAction.getSingleCheckContext()): pass state, summary
// text and detail rows of that one check. A check passes unless it says otherwise.
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

public class SingleCalcCheckContext {
    private boolean pass = true;
    private String checkResult;
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>();

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
