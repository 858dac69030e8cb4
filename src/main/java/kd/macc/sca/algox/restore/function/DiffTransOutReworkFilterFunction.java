package kd.macc.sca.algox.restore.function;

import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;

/**
 * 嵌套组之间的差异分配单过滤. A purchase allocation row links a product (material...) with the sub material it consumed
 * (submaterial...). When both lie in one nested material group the row belongs to that group's own transfer-out:
 * the rework pass (isRework) keeps exactly those rows, the regular pass drops them. The dimension strings are built
 * as DiffCalcHelper.getDimStrFromRow and getLvlNestGroupDimList build them.
 */
public class DiffTransOutReworkFilterFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The dimensions after the material, in the order of the group dimension strings.
     */
    private static final String[] OTHER_DIMS = {"auxpty", "configuredcode", "tracknumber", "project", "lot"};

    private List<List<String>> nestDimGroups;

    private Set<String> dims;

    private boolean isRework;

    private String debugColValue;

    private DebugInfoMsgHandler msgHander;

    public DiffTransOutReworkFilterFunction(List<List<String>> nestDimGroups, Set<String> dims, boolean isRework,
            String debugColValue, DebugInfoMsgHandler msgHander) {
        this.nestDimGroups = nestDimGroups;
        this.dims = dims;
        this.isRework = isRework;
        this.debugColValue = debugColValue;
        this.msgHander = msgHander;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        boolean isDebug = StringUtils.isNotEmpty(debugColValue) && msgHander != null;
        for (RowX row : iterable) {
            String productDim = getDimStr(row, "");
            String materialDim = getDimStr(row, "sub");
            boolean isNest = isInOneNestGroup(productDim, materialDim);
            if (isNest == isRework) {
                collector.collect(row);
            } else if (isDebug) {
                msgHander.dealInfoMsg(String.format("ReworkFilter drop, rework:%s, product:%s, material:%s%n", isRework,
                        productDim, materialDim));
            }
        }
    }

    private boolean isInOneNestGroup(String productDim, String materialDim) {
        if (nestDimGroups == null) {
            return false;
        }
        for (List<String> group : nestDimGroups) {
            if (group.contains(productDim) && group.contains(materialDim)) {
                return true;
            }
        }
        return false;
    }

    /**
     * pre + material, then each dimension the calculation uses, joined by "@"; a null id is 0 and a null lot "".
     */
    private String getDimStr(RowX row, String pre) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDimValue(row, pre, "material"));
        for (String dim : OTHER_DIMS) {
            if (dims.contains(dim)) {
                sb.append('@').append(getDimValue(row, pre, dim));
            }
        }
        return sb.toString();
    }

    private Object getDimValue(RowX row, String pre, String dim) {
        int index = sourceRowMeta.getFieldIndex(pre + dim);
        if ("lot".equals(dim)) {
            String lot = row.getString(index);
            return lot == null ? "" : lot;
        }
        Long val = row.getLong(index);
        return val == null ? 0L : val;
    }
}
