/*
 * Waits during a calculation run until the finance service reports no documents still updating
 * inventory balance for the cost account, checking once a minute. The run flag and the background
 * parameter diffCheckBalUpdating both gate the work. A task record entry is created before
 * polling, and its status is updated when polling ends or the thread is interrupted.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DiffCheckBalUpdateAction extends AbstractDiffCalcAction {
    @Override
    protected void doExecute() {

        if(!getContext().isCalc())
            return;
        logger.info("存货余额更新-开始");
        int	diffCheckBalUpdating=CadBgParamUtils.getCadParamForInt("diffCheckBalUpdating",0);
        if(diffCheckBalUpdating==0)
            return;

        long start = System.currentTimeMillis();
        String curItem = ResManager.loadKDString("存货余额更新", "DiffCheckBalUpdateAction_0", "macc-sca-algox");
        // The returned entry id is what both the success and the failure status updates refer to.
        long itemId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, 0L, "2");
        try{
            DiffCalcDataArgs dataArgs = getContext().getInputArgs();
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            //成本核算范围
            params.put("costaccount", dataArgs.getCostaccountId());
            // Starts positive so the loop runs at least once; a null count keeps the previous
            // value, so a null on the first call keeps polling as if 100 were pending.
            int updating=100;
            // 轮询直到没有余额更新中的单据，每分钟检查一次
            while (updating>0){
                // Re-read every round, so setting the param to 0 stops polling at once; that exit
                // still writes the final task status and the end log.
                diffCheckBalUpdating=CadBgParamUtils.getCadParamForInt("diffCheckBalUpdating",0);
                if(diffCheckBalUpdating==0)
                    break;
                Integer count =(Integer) DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService",
                        "getBalIsUpdating", new Object[]{params});
                if(count!=null) {
                    updating=count;
                    logger.info("余额更新中的单据数量："+updating);
                }
                // The sleep follows every check, so a count of 0 still waits one more minute
                // before the loop test ends polling.
                Thread.sleep(60_000L);
            }
            // Status "4" is written when the loop ends because the count reached 0 or the param was set to 0.
            getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "4");
        }catch (InterruptedException e){
            // Restores the interrupt flag that catching the exception cleared, then records status
            // 3 with the error text.
            Thread.currentThread().interrupt();
            logger.info("差异分摊-计算结果检查出现错误:"+e.getMessage(),e);
            String errorInfo =  wrapExceptionErrorInfo(e);
            getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "3", -1, ResManager.loadKDString("存货余额更新存在异常！", "DiffCheckBalUpdateAction_2", "macc-sca-algox"), errorInfo, "",false);
        }
        logger.info("存货余额更新--结束:{}",System.currentTimeMillis()-start);

    }

    private String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();
        // Uses the cause's message if there is a cause, otherwise the localized message, or an
        // empty string when that is null.
        String errormsg = (ex.getCause() == null?(ex.getLocalizedMessage() == null?"":ex.getLocalizedMessage()):ex.getCause().getMessage());
        erroStr.append(errormsg).append('\n');
        erroStr.append(ExceptionUtils.getStackTrace(ex));
        return erroStr.toString();
    }
}
