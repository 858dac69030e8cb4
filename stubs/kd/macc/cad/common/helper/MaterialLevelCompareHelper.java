// Stand-in for the sibling module's kd.macc.cad.common.helper.MaterialLevelCompareHelper: keeps the
// material low-level codes (material keys per level, nest groups) of a calculation report
// (cad_matlevelcode: calcreport, levelcode, nestgroups) so a retry can tell whether they changed.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;

public final class MaterialLevelCompareHelper {
    private static final String ENTITY = "cad_matlevelcode";

    private MaterialLevelCompareHelper() {
    }

    /** Saves the levels and nest groups under the report, replacing what was saved for it before. */
    public static void saveLevelCode(List<List<MaterialCodeDto>> matLvlList, List<List<String>> nestMatGroups,
        Long calcReportId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("calcreport", "=", calcReportId).toArray());
        DynamicObject levelCode = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        levelCode.set("calcreport", calcReportId);
        levelCode.set("levelcode", levelText(matLvlList));
        levelCode.set("nestgroups", groupText(nestMatGroups));
        SaveServiceHelper.save(new DynamicObject[] {levelCode});
    }

    /**
     * True when the levels (each level's set of material keys, in level order) and the nest groups
     * equal those saved for the report; false when they differ or nothing was saved.
     */
    public static boolean compareLevelCode(List<List<MaterialCodeDto>> matLvlList, List<List<String>> nestMatGroups,
        Long calcReportId) {
        DynamicObject saved = QueryServiceHelper.queryOne(ENTITY, "levelcode,nestgroups",
            new QFilter("calcreport", "=", calcReportId).toArray());
        if (saved == null) {
            return false;
        }
        return levelText(matLvlList).equals(saved.getString("levelcode"))
            && groupText(nestMatGroups).equals(saved.getString("nestgroups"));
    }

    private static String levelText(List<List<MaterialCodeDto>> matLvlList) {
        List<List<String>> levels = new ArrayList<>();
        if (matLvlList != null) {
            for (List<MaterialCodeDto> level : matLvlList) {
                List<String> keys = new ArrayList<>();
                for (MaterialCodeDto mat : level) {
                    keys.add(mat.getMaterialKey());
                }
                Collections.sort(keys);
                levels.add(keys);
            }
        }
        return JSON.toJSONString(levels);
    }

    /** The groups in a fixed order: each group's keys sorted, then the groups sorted. */
    private static String groupText(List<List<String>> nestMatGroups) {
        List<String> groups = new ArrayList<>();
        if (nestMatGroups != null) {
            for (List<String> group : nestMatGroups) {
                List<String> keys = new ArrayList<>(group);
                Collections.sort(keys);
                groups.add(JSON.toJSONString(keys));
            }
        }
        Collections.sort(groups);
        return "[" + String.join(",", groups) + "]";
    }
}
