/*
 * Finds circular parent-child nesting among the materials passed in the context parameter
 * "LegalCheckLvlMats". Materials are grouped by parent id, and each material that is a parent
 * starts a depth-first walk. The walk writes id paths, number paths and levels onto its
 * descendants, and records a nest entry whenever a child id already appears in the current path.
 * The collected entries go to RestoreCheckerCommon.dealNestMaterial, and a non-empty detail list
 * fails the check.
 */
package kd.macc.sca.algox.restore.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.restore.RestoreCheckerCommon;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * <p>物料嵌套关系的校验</p>
 */

public class RestoreNestMatCheck extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(RestoreNestMatCheck.class);

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // The set's CalcMaterial objects are the same ones stored in the parent map, so the walk
        // below changes them in place.
        Set<CalcMaterial> calcMat = (Set<CalcMaterial>) context.getParams().get("LegalCheckLvlMats");
        if (CadEmptyUtils.isEmpty(calcMat)) {
            // 没有物料集合
            return;
        }

        // 用来保存物料的层级关系 key：父物料id value：子物料
        Map<Long, List<CalcMaterial>> parentSubMaterialMap = Maps.newHashMapWithExpectedSize(16);

        // 查出所有二层及以上关系（有子的物料）
        for (CalcMaterial calcMaterial : calcMat) {
            // Only materials with a positive parent id are children; the rest never appear under
            // any parent.
            if (calcMaterial.getParentId() > 0L) {//首次过滤有二层及以上结构
                parentSubMaterialMap.computeIfAbsent(calcMaterial.getParentId(),t -> Lists.newArrayList()).add(calcMaterial);//记录父物料有哪些子物料
            }
        }


        // 用来保存某个物料所在的物料汇总中的最大等级(避免同一物料的重复层级)key:物料id  value:这个物料的层级
        Map<Long,Integer> materialLevelMap = new HashMap(512);

        // 返回的嵌套物料集合
        List<CalcMaterial> nestMats = new ArrayList<>();

        // 遍历所有物料,当前父物料
        for (CalcMaterial rootMat : calcMat) {

            // 不是父件
            if(!parentSubMaterialMap.containsKey(rootMat.getMaterialId())){
                continue;
            }

            // A root's path starts as its own id and number; its level is left as already held,
            // and its children count on from it.
            rootMat.setPath(rootMat.getMaterialId() + "");
            rootMat.setNumberPath(rootMat.getMaterialNumber());

            // 遍历这个根物料下面所有的子件
            setPath(rootMat, parentSubMaterialMap, materialLevelMap, nestMats);
        }
        // The walk is finished, so the set in the context parameters is emptied; anything reading
        // it afterwards sees no materials.
        calcMat.clear();

        String checkDesc = ResManager.loadKDString("物料存在嵌套关系，请检查。", "RestoreNestMatCheck_0",
                "macc-sca-algox", new Object[0]);


        RestoreCheckerCommon.dealNestMaterial(context, getSingleCheckContext(), nestMats);

        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            // 不存在嵌套物料
            return;
        }

        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);

    }

    /**
     * 设置子物料的物料id路径、物料编码路径和物料层级，并收集形成嵌套的物料
     * @param parentMat 当前父物料
     * @param parentSubMaterialMap 所有父子关系
     * @param materialLevelMap 所有物料，等级最深的
     * @param nestMats 嵌套物料集合
     */
    private void setPath(CalcMaterial parentMat, Map<Long, List<CalcMaterial>> parentSubMaterialMap,
                         Map<Long, Integer> materialLevelMap, List<CalcMaterial> nestMats) {

        // Children are looked up by the parent's material id, since the map is keyed by each
        // child's parent id. A child keeps the deepest level it is reached at: reached at level 2
        // and then at level 4 it becomes 4, and a later visit at 3 still leaves 4.
        List<CalcMaterial> materials = parentSubMaterialMap.get(parentMat.getMaterialId());

        // 要是没有子物料了
        if(materials == null){
            // A material without children ends this branch of the walk.
            return;
        }

        // 遍历每个子物料
        for (CalcMaterial curMat : materials) {
            // 是有二层结构的，不是叶子
            parentMat.setIsleaf(false);

            // 当前子物料id
            long curMaterialId = curMat.getMaterialId();

            // 设置用来模拟递归查询的层级,一个物料的multilevel是它所在最深的汇总结构上的层级。
            if (materialLevelMap.containsKey(curMaterialId) && materialLevelMap.get(curMaterialId) >= parentMat.getLevel() + 1) {//已记录的层级不小于新层级时，沿用已记录的层级
                //不进行置操作，保留较深的层级
                curMat.setLevel(materialLevelMap.get(curMaterialId));
            } else {
                //键值覆盖，当map里不包含key和包含key且新layer更大的时候，覆盖value,覆盖layer
                materialLevelMap.remove(curMaterialId);
                // 子物料的层级为父物料层级 + 1
                materialLevelMap.put(curMaterialId, parentMat.getLevel() + 1);
                // 设置层级,多层结构下的物料（上边会有多个多layer的物料，这里标注的是物料在整个多层结构下的位置）
                curMat.setLevel(parentMat.getLevel() + 1);
            }
            // 向上遍历，暨当前子件是否向父件形成嵌套，
            // The id is matched against the path's "@" segments: child 100 under path "1001" is not a loop.
            if(("@" + parentMat.getPath() + "@").contains("@" + curMat.getMaterialId() + "@")){

                // 这里如果发现当前路径，原本就已经包含当前子件，形成嵌套，跳过设置（避免后续出现封死循环）
                // 设置物料的路径
                curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                // 设置物料编码的路径
                curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());

                // 构造嵌套物料
                CalcMaterial nestMat = new CalcMaterial();
                // Example: walking 1, 2, 3 where 3 lists 1 as a child, the parent path "1@2@3"
                // contains "@1@", so the entry gets path "1@2@3@1" and the matching number path,
                // which shows the whole loop.
                nestMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                nestMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
                nestMats.add(nestMat);

                // The repeated child is not walked again, which stops the recursion on a loop; the
                // level set for it above still stands.
                continue;
            }

            // 设置物料的路径
            curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
            // 设置物料编码的路径
            curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
            // 遍历这个子件下面所有的子件
            setPath(curMat, parentSubMaterialMap, materialLevelMap, nestMats);

        }

    }

}
