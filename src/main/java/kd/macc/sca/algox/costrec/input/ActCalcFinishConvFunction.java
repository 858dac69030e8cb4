package kd.macc.sca.algox.costrec.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 按入库单折算: the rows of one calc result, cost object and sub-element, pairing each inbound entry (source
 * bill entry, inventory org, produced quantity) with each finished detail (sub-material, element, whole
 * finished quantity and amount). Each detail's quantity and amount are spread over its inbound entries by
 * produced-quantity share, rounded as ScaCalcFinishConvFunction rounds.
 */
public class ActCalcFinishConvFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] DETAIL_KEY = {"subMaterialId", "subMertialVerId", "subMerialAuxPropId",
        "subCalckeycolId", "elementId"};

    private final int amtScale;

    public ActCalcFinishConvFunction(int amtScale) {
        this.amtScale = amtScale;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<String, List<RowX>> details = new LinkedHashMap<>();
        for (RowX row : iterable) {
            StringBuilder key = new StringBuilder();
            for (String field : DETAIL_KEY) {
                key.append(row.get(sourceRowMeta.getFieldIndex(field))).append('@');
            }
            details.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
        }
        for (List<RowX> rows : details.values()) {
            ScaCalcFinishConvFunction.split(rows, sourceRowMeta, amtScale);
            for (RowX row : rows) {
                collector.collect(row);
            }
        }
    }
}
