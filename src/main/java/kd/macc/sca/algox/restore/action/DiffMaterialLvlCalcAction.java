/*
 * Builds the material levels used by difference allocation and stores them in the shared context
 * for later actions. It runs only in calc mode. It reads the configured calculation dimensions,
 * then unions two queries: material-allocation parent/child pairs and this period's calc-result
 * products, which have no child. The distinct union goes to MaterialLevelHelper.getMatLevelList,
 * which fills the level lists, nested groups and legal-check materials. Each level's child-side
 * columns become MaterialCodeDto objects, and non-zero auxiliary properties are collected per
 * material. The action marks the report entry first and closes its task step at the end, so the
 * steps run in that order.
 */
package kd.macc.sca.algox.restore.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.MaterialLevelHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

/**
 * 差异分摊-物料低阶码计算：由本期材料分配（产品耗用材料）和本期计算结果的产品，按差异分摊的物料维度计算物料层级与嵌套组
 */
public class DiffMaterialLvlCalcAction extends AbstractDiffCalcAction {

    /**
     * Prefix for query algo keys; the suffixes "matalloc" and "calcresult" tell the two queries
     * apart.
     */
    private static final String ALGOKEY = "kd.macc.sca.algox.restore.action.DiffMaterialLvlCalcAction.";

    @Override
    protected void doExecute() {
        // Outside calc mode nothing is recorded and nothing in the context is set, so later
        // readers see whatever was there before.
        if (!getContext().isCalc()) {
            return;
        }
        DiffCalcDataArgs args = getContext().getInputArgs();
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.lowLevelCodeCalc.id);
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue());
        // The returned step-entry id is needed at the end of the method to update this same record
        // to status "4".
        long entryId = getResultManager().getTaskRecorder()
            .saveTaskRecordEntry(curItem, DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(), "2");

        // The dimension set must be stored before the queries because both select lists are built
        // from it. Columns for dimensions that are not configured become constants, so the
        // distinct below merges rows that differ only there.
        getContext().setDiffMatLvlDim(CalServiceHelper.getDiffMaterialCalcDim(args.getOrgId()));
        Set<String> dims = getContext().getDiffMatLvlDim();
        // union needs identical column lists, and both queries emit the same aliases in the same
        // order. distinct keeps one row when a product appears both in an allocation pair and in
        // the calc result.
        DataSet materialDs = getMatAllocMaterialDs(args, dims).union(getCalcResultProductDs(args, dims)).distinct();
        // A copy is cached so later steps read their own dataset, while materialDs itself is
        // handed to getMatLevelList.
        getContext().setCacheMaterialDs(materialDs.copy());

        // These three collections are output parameters filled by getMatLevelList.
        // nestMatTreePaths is not kept after this method.
        List<List<String>> nestMatGroups = new ArrayList<>(10);
        Set<String> nestMatTreePaths = new HashSet<>(10);
        Set<LevelMatCode> legalCheckLvlMats = new HashSet<>(64);
        List<List<LevelMatCode>> levels = MaterialLevelHelper.getMatLevelList(materialDs, args.getSpecifyMatIds(), null,
            legalCheckLvlMats, nestMatGroups, nestMatTreePaths, true);
        List<List<MaterialCodeDto>> matLvlList = new ArrayList<>(levels.size());
        for (List<LevelMatCode> level : levels) {
            List<MaterialCodeDto> mats = new ArrayList<>(level.size());
            for (LevelMatCode mat : level) {
                // The DTO takes the child (sub*) columns of each leveled row, so the level lists
                // describe the materials being leveled, not their parents.
                MaterialCodeDto dto = toMaterialCodeDto(mat);
                mats.add(dto);
                // An auxpty of 0 means none. The map gathers each material's real auxiliary
                // properties so DiffCalcHelper.getAuxptys can later expand zero-auxpty entries,
                // e.g. material 10 seen with auxpty 5 and 6 gives {10: {5, 6}}.
                if (dto.getAuxpty() != 0L) {
                    getContext().getMatAuxptysMap().computeIfAbsent(dto.getMaterial(), k -> new HashSet<>(4))
                        .add(dto.getAuxpty());
                }
            }
            matLvlList.add(mats);
        }
        getContext().setMatLvlList(matLvlList);
        getContext().setNestMatGroups(nestMatGroups);
        getContext().setLegalCheckLvlMats(legalCheckLvlMats);
        getContext().setMaterialCodeMap(null);

        // Uses the entry id obtained at the start; the report entry is cleared only after the step
        // record is updated.
        getResultManager().getTaskRecorder().upateTaskRecordDetail(entryId, "4");
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.lowLevelCodeCalc.id);
        updateTaskRecordProcess(5, "2");
    }

    private static MaterialCodeDto toMaterialCodeDto(LevelMatCode mat) {
        MaterialCodeDto dto = new MaterialCodeDto();
        dto.setMaterial(mat.getSubmaterial());
        dto.setMatversion(mat.getSubmatversion());
        dto.setAuxpty(mat.getSubauxpty());
        dto.setConfiguredcode(mat.getSubconfiguredcode());
        dto.setTracknumber(mat.getSubtracknumber());
        dto.setProject(mat.getSubproject());
        dto.setLot(mat.getSublot());
        dto.setCalckeycol(mat.getSubcalckeycol());
        return dto;
    }

    /**
     * 材料分配：产品（成本对象的物料）耗用材料，一行一对父子物料
     */
    private static DataSet getMatAllocMaterialDs(DiffCalcDataArgs args, Set<String> dims) {
        // Only allocations of the current org, cost account and period, for app "sca" with
        // allocstatus "2", are read.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("appnum", QCP.equals, "sca");
        filter.and("allocstatus", QCP.equals, "2");
        String product = "entryentity.costobejctentry.";
        // Each row is one parent/child pair. The parent dimensions come from the cost object
        // entry's calckeycol and the child's from the row itself, with the child lot taken from
        // lotcoderule. Version and calckeycol are always the constant 0 on both sides.
        String selectFields = product + "material material," + product + "material.number materialnumber,0L matversion,"
            + dimField(dims, "auxpty", product + "calckeycol.auxproperty", "auxpty")
            + dimField(dims, "configuredcode", product + "calckeycol.configuredcode", "configuredcode")
            + dimField(dims, "tracknumber", product + "calckeycol.tracknumber", "tracknumber")
            + dimField(dims, "project", product + "calckeycol.project", "project")
            + dimField(dims, "lot", product + "calckeycol.lot", "lot") + "0L calckeycol,"
            + "material submaterial,material.number submaterialnumber,0L submatversion,"
            + dimField(dims, "auxpty", "auxpty", "subauxpty")
            + dimField(dims, "configuredcode", "configuredcode", "subconfiguredcode")
            + dimField(dims, "tracknumber", "tracknumber", "subtracknumber")
            + dimField(dims, "project", "project", "subproject")
            + dimField(dims, "lot", "lotcoderule", "sublot") + "0L subcalckeycol";
        return QueryServiceHelper.queryDataSet(ALGOKEY + "matalloc", "sca_matalloc", selectFields, filter.toArray(), null);
    }

    /**
     * 本期计算结果的产品，没有下阶材料的产品也参与分层
     */
    private static DataSet getCalcResultProductDs(DiffCalcDataArgs args, Set<String> dims) {
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        String product = "costobject.";
        // The child columns are constants (0 or ''), so every product of the period yields a row
        // even without consumed materials and still gets a level.
        String selectFields = product + "material material," + product + "material.number materialnumber,0L matversion,"
            + dimField(dims, "auxpty", product + "calckeycol.auxproperty", "auxpty")
            + dimField(dims, "configuredcode", product + "calckeycol.configuredcode", "configuredcode")
            + dimField(dims, "tracknumber", product + "calckeycol.tracknumber", "tracknumber")
            + dimField(dims, "project", product + "calckeycol.project", "project")
            + dimField(dims, "lot", product + "calckeycol.lot", "lot") + "0L calckeycol,"
            + "0L submaterial,'' submaterialnumber,0L submatversion,0L subauxpty,0L subconfiguredcode,"
            + "0L subtracknumber,0L subproject,'' sublot,0L subcalckeycol";
        return QueryServiceHelper.queryDataSet(ALGOKEY + "calcresult", "sca_calcresult", selectFields, filter.toArray(),
            null);
    }

    /**
     * 计算维度取字段值，不是计算维度的取空值，使物料键只区分计算维度（版本不是计算维度，总取0）
     */
    private static String dimField(Set<String> dims, String dim, String field, String alias) {
        // Returns one select item with a trailing comma for the caller to concatenate. Example:
        // dims = {auxpty}, dim "project" gives "0L project,", dim "lot" gives "'' lot,", and dim
        // "auxpty" gives "<field> auxpty,".
        if (!dims.contains(dim)) {
            return ("lot".equals(dim) ? "''" : "0L") + " " + alias + ",";
        }
        return field + " " + alias + ",";
    }
}
