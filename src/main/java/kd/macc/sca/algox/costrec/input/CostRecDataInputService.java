/*
 * Declares the data-preparation calls of cost recovery: splitting materials into level sets and
 * building DataSets of finished-goods, prior structure, balance, transfer-in and purchase-in data
 * from the given account, period and key sets.
 */
package kd.macc.sca.algox.costrec.input;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * 成本还原 准备平台基本数据
 */
public interface CostRecDataInputService {

    /**
     * 返回按层级划分的物料集合列表
     */
    List<Set<String>> getMatLvlList(List<List<String>> matCols, Set<String> costAccKeyOrgMatSet);

    DataSet buildFinishDataSet(Long costAccountId, Long costPeriodId,  Set<String> keycolSet, IInfoMsgHandler infoMsgHandler);

    DataSet buildPreConstrDataSet(Long costAccountId, Long finPeriodId, Long costRecId, Set<String> matIdSet);

    DataSet buildPreConstrDataSet(Long costAccountId, Long finPeriodId, Long costRecId,  Set<String> matIdSet, Map<String, Set<String>> lvlAcckeyMatMap);

    DataSet buildBalanceDataSet(Long costAccountId, Long finPeriodId, Set<String> costAccKeyOrgMatSet);

    DataSet buildTransInDataSet(Long costAccountId, Long costPeriodId, Set<String> keycolSet);

    /**
     * Unlike the other builders, it takes only the key set, with no account or period.
     */
    DataSet buildPurInDataSet(Set<String> keycolSet);
}
