/*
 * Declares the step contract for a differential-cost calculation, where a step receives a context
 * and a result manager and then executes. A static factory builds the ordered list of steps for
 * each task type.
 */
package kd.macc.sca.algox.restore.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;

public interface IDiffCalcAction {

    void setContext(DiffCalcContext context);

    void setResultManager(CostCalcResultManager resultManager);

    void execute();

    /**
     * Every list starts with the initialize action. DiffCalc adds nine more, ending with the
     * result check and the balance update, while DiffCalcCheck adds only the record and check
     * actions. Any other task type gets just the initialize action.
     */
    static List<IDiffCalcAction> create(DiffCalcTaskType calcModel) {
        List<IDiffCalcAction> actions = new ArrayList<>(10);
        actions.add(new DiffInitializeAction());

        switch (calcModel) {
            case DiffCalc:
                actions.add(new CreateCalcRecordAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new DiffCalcCheckAction());
                actions.add(new DiffMaterialLvlCalcAction());
                actions.add(new DiffCalcClearDataAction());
                actions.add(new DiffCalcAction());
                actions.add(new DiffCalcResultAction());
                actions.add(new DiffResultCheckAction());
                actions.add(new DiffCheckBalUpdateAction());
                break;
            case DiffCalcCheck:
                actions.add(new CreateCalcRecordAction());
                actions.add(new DiffCalcCheckAction());
                break;
        }
        return actions;
    }
}
