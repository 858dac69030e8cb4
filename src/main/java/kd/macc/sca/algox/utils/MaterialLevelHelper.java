/*
 * Builds low-level codes for a bill-of-material structure and returns the materials grouped by
 * level, deepest first. Each DataSet row names a parent material and an optional child, and
 * becomes LevelMatCode nodes stored under child key → unique key. Cycles can then be found and
 * each cycle's members collapsed onto one representative node. The set can also be cut down to
 * specified materials plus their ancestors. Levels are then set by longest depth from the level-0
 * rows, and every leaf is pushed to the maximum level. The caller's path set and group list are
 * changed in place and carry the cycle paths and merged groups back.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.calc.input.LevelMatCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; the only shared values are the logger and the path separator.
 */
public class MaterialLevelHelper {
    
    private static final Log logger = LogFactory.getLog(MaterialLevelHelper.class);

    /**
     * Separates material keys inside a path string such as "---P---A---B---A"; the keys' own
     * fields are joined with "@". Paths that begin with this separator split into an empty first
     * element.
     */
    private static final String SPLIT_STR = "---";

    /**
     * 组合物料成品、半成品、原材料低阶码
     * <ul>
     * <li>1.包含带版本物料组合】成品：物料相同，版本不同</li>
     * <li>2.包含下阶为空的物料】原材料：成品和半成品的叶子节点向下层级递增</li>
     * <li>3.包含物料组】物料组：相同成品需要放在同层级</li>
     * <li>4.包含指定计算的物料】指定参数项为半成品、原材料，物料父节点一直到成品</li>
     * </ul>
     * <p>
     * 如果有参数：合法性需要的物料模型，需要填充
     * 
     * @param specifyMatIds 指定计算的物料ID集合【组装拆卸图上的物料】
     * @param relaMatMainJoinMap 拆卸关联的基本件物料，关联基本件ID <母项件ID，基本件ID>
     * @param legalCheckLvlMats 合法性检查需要的物料模型，不为空时填充
     * @return 按低阶码从大到小分组的物料
     */
    public static List<List<LevelMatCode>> getMatLevelList(DataSet cacheMatDs, Set<String> specifyMatIds,
        Map<String, String> relaMatMainJoinMap, Set<LevelMatCode> legalCheckLvlMats, List<List<String>> nestMatGroups,
        Set<String> nestMatTreePaths, boolean nestDeal) {
        // Every returned node already has its final level and leaf flag; an empty result gives an
        // empty list.
        Set<LevelMatCode> mats = getCalcMaterial(cacheMatDs, specifyMatIds, relaMatMainJoinMap, legalCheckLvlMats,
            nestMatGroups, nestMatTreePaths, nestDeal);
        if (mats.isEmpty()) {
            return Lists.newArrayList();
        }
        // The maximum level is only a capacity hint; levels with no material are skipped below, so
        // an outer index is not a level number.
        int maxMatLevel = getMaxLevel(mats);
        List<List<LevelMatCode>> matLevelList = new ArrayList<>(maxMatLevel);
        Set<String> dealCurCalcMats = new HashSet<>();
        // 从最大低阶码向下逐层收集
        for (int i = maxMatLevel; i >= 0; i--) {
            // Each call scans the whole set, so this loop costs levels × materials.
            Set<LevelMatCode> curCalcMat = getCurLevelMat(i, mats);
            if (curCalcMat == null || curCalcMat.isEmpty()) {
                continue;
            }
            // 相同物料只保留在最先出现的层级
            List<LevelMatCode> curCalcMats = Lists.newArrayList();
            // Several rows can share a child key at different levels; because levels are visited
            // from the highest down, the row kept is the deepest one. Example: rows for A at
            // levels 3 and 1 leave A only in the level-3 group.
            for (LevelMatCode mat : curCalcMat) {
                if (!dealCurCalcMats.contains(mat.getSubMaterialKey())) {
                    curCalcMats.add(mat);
                    dealCurCalcMats.add(mat.getSubMaterialKey());
                }
            }
            // A level whose materials were all kept at a deeper level still adds an empty list
            // here.
            matLevelList.add(curCalcMats);
        }
        return matLevelList;
    }

    /**
     * 计算参与低阶码计算的物料，并为其设置低阶码与叶子标识
     * 
     * @param relaMatMainJoinMap 拆卸关联的基本件物料，关联基本件ID <母项件ID，基本件ID>
     * @param legalCheckLvlMats 合法性检查需要的物料模型，不为空时填充
     * @param nestMatGroups 嵌套领料父项集合
     * @param nestMatTreePaths 搜索路径
     * @return 参与计算的物料
     */
    private static Set<LevelMatCode> getCalcMaterial(DataSet cacheMatDs, Set<String> specifyMatIds,
        Map<String, String> relaMatMainJoinMap, Set<LevelMatCode> legalCheckLvlMats, List<List<String>> nestMatGroups,
        Set<String> nestMatTreePaths, boolean nestDeal) {
        long start = System.currentTimeMillis();
        // Step one: a null DataSet gives an empty map and so an empty final result.
        Map<String, Map<String, LevelMatCode>> dataMap = getCalcMat(cacheMatDs);

        logger.info("低阶码计算步骤一：耗时：{}", System.currentTimeMillis() - start);
        if (nestDeal) {
            start = System.currentTimeMillis();
            logger.info("低阶码计算步骤二：开始");
            // The strategy defaults to "3"; a value other than 1 to 4 falls through to the plain
            // full search "0".
            String execType = CadBgParamUtils.getCadBgParamForString("nestMatDealPerform", "3");
            // 执行类型
            // 0 无校验
            // 1 有校验：记录已检查的父子路径
            // 2 记录已检查的子项，不再重复向下搜索
            // 3 先按1处理，再按0处理
            // 4 按强连通分量分组
            if ("1".equals(execType)) {
                dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths, execType);
            } else if ("2".equals(execType)) {
                dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths, execType);
            } else if ("3".equals(execType)) {
                // Type 3 first runs the search that prunes repeated three-edge windows and
                // collapses what it finds. It then runs the full search on the already collapsed
                // structure with a fresh path set, so the second call groups only its own paths.
                // Those paths are added to the caller's set afterwards.
                dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths, "1");
                Set<String> newPaths = new HashSet<>(10);
                dataMap = dealNestMatGroup(dataMap, nestMatGroups, newPaths, "0");
                nestMatTreePaths.addAll(newPaths);
            } else if ("4".equals(execType)) {
                dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths, "4");
            } else {
                dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths, "0");
            }
            logger.info("低阶码计算步骤二：type:{},耗时：{}", execType, System.currentTimeMillis() - start);
        }

        // 处理指定计算物料数据
        if (!CadEmptyUtils.isEmpty(specifyMatIds)) {
            start = System.currentTimeMillis();
            logger.info("低阶码计算步骤三：开始");
            // dealSpecifyMat reads this map without a null check, so null is replaced by an empty
            // map.
            if (relaMatMainJoinMap == null) {
                relaMatMainJoinMap = Maps.newHashMapWithExpectedSize(2);
            }
            // Runs after collapsing, so the specified keys are matched against representative
            // nodes and against the groups found in step two.
            dataMap = dealSpecifyMat(dataMap, nestMatGroups, specifyMatIds, relaMatMainJoinMap);
            logger.info("低阶码计算步骤三：耗时：{}", System.currentTimeMillis() - start);
        }
        // Receives the same node objects that steps four to seven go on to change, after
        // collapsing and narrowing but before levels are set.
        if (legalCheckLvlMats != null) {
            for (Map.Entry<String, Map<String, LevelMatCode>> entry : dataMap.entrySet()) {
                for (Map.Entry<String, LevelMatCode> subEntry : entry.getValue().entrySet()) {
                    legalCheckLvlMats.add(subEntry.getValue());
                }
            }
        }
        
        // step4.设置物料低阶码
        start = System.currentTimeMillis();

        // The returned parent key → child rows index is reused by step five.
        Map<String, List<LevelMatCode>> keyParentValSubListMap = dealLevelNew(dataMap);
        logger.info("低阶码计算步骤四：耗时：{}", System.currentTimeMillis() - start);
        Set<LevelMatCode> data = Sets.newHashSetWithExpectedSize(3000);
        for (Map.Entry<String, Map<String, LevelMatCode>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, LevelMatCode> subEntry : entry.getValue().entrySet()) {
                data.add(subEntry.getValue());
            }
        }

        // step5.标记非叶子物料
        start = System.currentTimeMillis();
        // Step five only clears the leaf flag; rows marked non-leaf while reading the DataSet stay
        // so.
        dealLeaf(data, keyParentValSubListMap);
        logger.info("低阶码计算步骤五：耗时：%s", System.currentTimeMillis() - start);

        // step6.获取最大的低阶码
        start = System.currentTimeMillis();
        int maxMatLevel = getMaxLevel(data);
        logger.info("低阶码计算步骤六：耗时：{}", System.currentTimeMillis() - start);

        // step7.叶子节点下降至最大层
        Set<LevelMatCode> leafMats = getLeafMat(data);
        start = System.currentTimeMillis();
        downLeafLevel(leafMats, maxMatLevel);
        logger.info("低阶码计算步骤七：耗时：{}", System.currentTimeMillis() - start);

        return data;
    }

    /**
     * 处理重要计算物料数据数据，如成品，指定重要子成品，关联基本件
     * 
     * @param dataMap
     * @param specifyMatIds
     * @param relaMatMainJoinMap
     * @return
     */
    private static Map<String, Map<String, LevelMatCode>> dealSpecifyMat(
        Map<String, Map<String, LevelMatCode>> dataMap, List<List<String>> nestMatGroups, Set<String> specifyMatIds,
        Map<String, String> relaMatMainJoinMap) {
        // An empty map has nothing to narrow.
        if (dataMap.size() == 0) {
            return dataMap;
        }
        // Groups rows by child material id only, so each specified entry finds its candidates in
        // one lookup before the finer fields are compared.
        Map<Long, List<LevelMatCode>> materialSubListMap = Maps.newHashMapWithExpectedSize(160);
        List<LevelMatCode> allMat = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, LevelMatCode>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, LevelMatCode> subEntry : entry.getValue().entrySet()) {
                LevelMatCode acm = subEntry.getValue();
                allMat.add(acm);
                materialSubListMap.computeIfAbsent(acm.getSubmaterial(), k -> Lists.newArrayList()).add(acm);
            }
        }

        // 根据指定物料找到的重点需要升阶码物料，成品，指定重点计算子项，拆卸级联基本件
        Set<String> specifyData = new HashSet<>(16);
        // Each entry is an "@"-joined key parsed by getDiffMaterialFromString; an id of 0 is
        // skipped.
        for (String materialData : specifyMatIds) {
            LevelMatCode specifyDto = getDiffMaterialFromString(materialData);
            if (specifyDto.getSubmaterial() == 0) {
                continue;
            }
            // 2.1 重点计算子项
            List<LevelMatCode> matList = materialSubListMap.get(specifyDto.getSubmaterial());
            if (!CadEmptyUtils.isEmpty(matList)) {
                for (LevelMatCode material : matList) {
                    if (matchMaterialCode(specifyDto, material)) {
                        specifyData.add(material.getSubMaterialKey());
                    }
                }
            }
            // 2.2包含指定子项的领料父项
            String materialKeyPre = specifyDto.getSubmaterial() + "@";
            // "id@" is only a pre-filter on the key text. The parsed id is then compared, and
            // matchMaterialCode compares the other fields.
            for (List<String> matGroup : nestMatGroups) {
                for (String matId : matGroup) {
                    if (!matId.contains(materialKeyPre)) {
                        continue;
                    }
                    LevelMatCode targetDto = getDiffMaterialFromString(matId);
                    if (targetDto.getSubmaterial() == specifyDto.getSubmaterial()
                        && matchMaterialCode(specifyDto, targetDto)) {
                        specifyData.add(matId);
                    }
                }
            }
        }
        // 2.3关联基本件物料
        List<String> addMats = new ArrayList<>(10);
        // Only keys selected so far are looked up here; base parts of parents added later are
        // picked up in the ancestor loop.
        for (String matId : specifyData) {
            String relaMatId = relaMatMainJoinMap.get(matId);
            if (relaMatId != null) {
                addMats.add(relaMatId);
            }
        }
        specifyData.addAll(addMats);

        // 2.4嵌套领料父项整体加入计算范围
        for (List<String> matGroup : nestMatGroups) {
            // Once any member of a nest group is selected, the whole group is, since the group
            // stands for one node.
            boolean isContains = false;
            for (String matId : matGroup) {
                if (specifyData.contains(matId)) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                specifyData.addAll(matGroup);
            }
        }

        // 2.5成品、半成品递归补全节点新增的成品（直接，间接存在）
        boolean isAddNode = true;
        // Fixed-point loop: each pass adds the parent key of every selected row, plus that
        // parent's linked base part, and repeats while anything new was added. Example: with C
        // specified and rows B→C and A→B, B is added in the first pass; A is added in the same
        // pass if A→B comes after B→C in allMat, otherwise in the next pass.
        while (isAddNode) {
            isAddNode = false;
            for (LevelMatCode calcMat : allMat) {
                if (specifyData.contains(calcMat.getSubMaterialKey())) {
                    long parentId = calcMat.getMaterial();
                    // Level-0 rows carry parent id 0 and end the climb there.
                    if (parentId == 0) {
                        continue;
                    }
                    // Set.add returns false for a key already present, which is what lets the loop
                    // stop.
                    if (specifyData.add(calcMat.getParMaterialKey())) {
                        String relaMatId = relaMatMainJoinMap.get(calcMat.getParMaterialKey());
                        if (relaMatId != null) {
                            specifyData.add(relaMatId);
                        }
                        isAddNode = true;
                    }
                }
            }
        }
        // 2.5 根据所有物料，查出需要的物料模型，并返回
        List<LevelMatCode> newMatList = new ArrayList<>(10);
        // A row survives when its child key was selected, and the ancestor loop has already
        // selected its parent key.
        for (LevelMatCode calcMat : allMat) {
            if (specifyData.contains(calcMat.getSubMaterialKey())) {
                newMatList.add(calcMat);
            }
        }
        // Rebuilt in the same child key → unique key → row shape as the input.
        Map<String, Map<String, LevelMatCode>> materialsHashMap = Maps.newHashMapWithExpectedSize(20);
        for (LevelMatCode calcMat : newMatList) {
            materialsHashMap.computeIfAbsent(calcMat.getSubMaterialKey(), k -> Maps.newHashMapWithExpectedSize(16))
                .put(calcMat.getUniqueKey(), calcMat);
        }
        return materialsHashMap;
    }

    public static LevelMatCode getDiffMaterialFromString(String materialData) {
        LevelMatCode dto = new LevelMatCode();
        String[] keyArr = materialData.split("@");
        dto.setSubmaterial(Long.parseLong(keyArr[0]));
        dto.setSubmatversion(Long.parseLong(keyArr[1]));
        dto.setSubauxpty(Long.parseLong(keyArr[2]));
        dto.setSubconfiguredcode(Long.parseLong(keyArr[3]));
        dto.setSubtracknumber(Long.parseLong(keyArr[4]));
        dto.setSubproject(Long.parseLong(keyArr[5]));
        if (keyArr.length >= 7) {
            dto.setSublot(keyArr[6]);
        }
        if (keyArr.length >= 8) {
            dto.setSubcalckeycol(Long.parseLong(keyArr[7]));
        }
        return dto;
    }

    /**
     * A zero field, or an empty lot, in srcDto acts as a wildcard. Material id, version and
     * calckeycol are not compared here, so callers compare the id themselves.
     */
    private static boolean matchMaterialCode(LevelMatCode srcDto, LevelMatCode targetDto) {
        if (srcDto.getSubauxpty() != 0 && targetDto.getSubauxpty() != srcDto.getSubauxpty()) {
            return false;
        }
        if (srcDto.getSubconfiguredcode() != 0 && targetDto.getSubconfiguredcode() != srcDto.getSubconfiguredcode()) {
            return false;
        }
        if (srcDto.getSubtracknumber() != 0 && targetDto.getSubtracknumber() != srcDto.getSubtracknumber()) {
            return false;
        }
        if (srcDto.getSubproject() != 0 && targetDto.getSubproject() != srcDto.getSubproject()) {
            return false;
        }
        if (!StringUtils.isEmpty(srcDto.getSublot()) && !targetDto.getSublot().equals(srcDto.getSublot())) {
            return false;
        }
        return true;
    }

    /**
     * 1、获取领料嵌套父项物料，且嵌套子项，一并加入。构建领料父项（顶层）物料树结构，查找所有重复路径，合并所有的重复路径
     * 2、替换嵌套子项为父项，重新整理结构树<br>
     * 
     * @param dataMap
     * @param nestMatGroups
     * @param nestMatTreePaths
     * @param execType 执行类型
     * @return 替换嵌套组后的物料树结构
     */
    private static Map<String, Map<String, LevelMatCode>> dealNestMatGroup(Map<String, Map<String, LevelMatCode>> dataMap,
        List<List<String>> nestMatGroups, Set<String> nestMatTreePaths, String execType) {

        // Only rows with a parent id above 0 are child edges; level-0 rows go into topMat but
        // never appear in the index as a child.
        Map<String, List<LevelMatCode>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);
        List<LevelMatCode> topMat = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, LevelMatCode>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, LevelMatCode> subEntry : entry.getValue().entrySet()) {
                LevelMatCode acm = subEntry.getValue();
                topMat.add(acm);
                if (acm.getMaterial() > 0) {
                    String key = acm.getParMaterialKey();
                    keyParentValSubListMap.computeIfAbsent(key, k -> Lists.newArrayList()).add(acm);
                }
            }
        }
        logger.info("嵌套领料节点数：{}",topMat.size());
        // 组装路径树
        long[] size = new long[] {0L};
        // nestMatIds is created only for type 1 and checkMatIds only for type 2; concatPath treats
        // a null checkMatIds as no pruning.
        Set<String> nestMatIds = null;
        Set<String> checkMatIds = null;
        if ("1".equals(execType)) {
            nestMatIds = Sets.newHashSetWithExpectedSize(1024);
        } else if ("2".equals(execType)) {
            checkMatIds = Sets.newHashSetWithExpectedSize(1024);
        }
        long start = System.currentTimeMillis();
        // Only a row whose child has children of its own can lead into a cycle, so other rows
        // start no search.
        for (LevelMatCode calcMat : topMat) {
            String key = calcMat.getSubMaterialKey();
            if (!keyParentValSubListMap.containsKey(key)) {
                continue;
            }
            calcMat.setPath(calcMat.getParMaterialKey() + SPLIT_STR + calcMat.getSubMaterialKey());
            // A row whose child equals its parent is a one-node cycle; it is recorded with a
            // leading separator, as in "---A---A", and not searched further.
            if (calcMat.getSubMaterialKey().equals(calcMat.getParMaterialKey())) {
                // 自循环
                nestMatTreePaths.add(SPLIT_STR + calcMat.getPath());
                continue;
            } else {
                // Type 4 records only self-loops in this loop; longer cycles come from the
                // component search after it.
                if ("4".equals(execType)) {
                    continue;
                }
                if (nestMatIds != null) {
                    concatPath1(null, calcMat, keyParentValSubListMap, nestMatTreePaths, size, nestMatIds);
                } else {
                    // The full search starts from every non-leaf row, so one cycle can be recorded
                    // many times; the set drops identical path strings.
                    concatPath(calcMat, keyParentValSubListMap, nestMatTreePaths, size, calcMat.getPath(), checkMatIds);
                    // Type 2 marks this child as searched once its own search ends, so later
                    // searches stop at it instead of walking its subtree again.
                    if (checkMatIds != null) {
                        checkMatIds.add(calcMat.getSubMaterialKey());
                    }
                }
            }
        }
        if ("4".equals(execType)) {
            groupConcatPath(topMat, keyParentValSubListMap, nestMatGroups, nestMatTreePaths, size);
        }
        logger.info("嵌套领料检查次数：{},execType:{},nestIds:{},checkMatIds:{}", size[0], execType,
            nestMatIds == null ? -1 : nestMatIds.size(), checkMatIds == null ? -1 : checkMatIds.size());
        // No path means no cycle, and the map is returned unchanged.
        if (nestMatTreePaths.isEmpty()) {
            return dataMap;
        }
        // 合并重复的路径树
        nestMatGroups.addAll(dealMatGroupListUseSet(nestMatTreePaths));
        // Merges the new groups with any groups already in the caller's list, so afterwards no two
        // groups share a member.
        dealGroupMerge(nestMatGroups);
        if (!nestMatGroups.isEmpty()) {
            // Rewrites the same row objects in place and builds a new map from them.
            return replaceMatNodeByMatGroupUseMap(topMat, nestMatGroups);
        }
        return dataMap;
    }

    /**
     * 采用tarjan算法 <br>
     * 
     * @param topMat
     * @param keyParentValSubListMap
     * @param nestMatGroups
     * @param nestMatTreePaths
     * @param size
     */
    private static void groupConcatPath(List<LevelMatCode> topMat,
        Map<String, List<LevelMatCode>> keyParentValSubListMap, List<List<String>> nestMatGroups,
        Set<String> nestMatTreePaths, long[] size) {

        Map<String, Integer> dfn = new HashMap<>(); // 发现序（节点进栈时的时间戳）
        Map<String, Integer> low = new HashMap<>(); // 追溯值（能指向的最早节点）
        Deque<String> trace = new ArrayDeque<>(); // 轨迹，链表模拟栈
        Deque<String> stack = new ArrayDeque<>(); // 栈：模拟递归时的栈
        int index = 0; // 时间戳time
        // The component search restarts from each node that has no discovery number yet; index
        // carries the counter across runs so numbers stay unique.
        for (LevelMatCode mat : topMat) {
            if (!dfn.containsKey(mat.getSubMaterialKey())) {
                index = grouping(mat.getSubMaterialKey(), keyParentValSubListMap, nestMatGroups, dfn, low, trace, stack,
                    index);
            }
        }
        // generatePath turns each component back into cycle paths, so type 4 feeds the same
        // path-to-group step as the other types.
        for (List<String> nestMatGroup : nestMatGroups) {
            for (String mat : nestMatGroup) {
                generatePath(mat, keyParentValSubListMap, nestMatTreePaths);
            }
        }
    }

    /**
     * In DFS
     */
    private static int grouping(String mat, Map<String, List<LevelMatCode>> keyParentValSubListMap,
        List<List<String>> nestMatGroups, Map<String, Integer> dfn, Map<String, Integer> low, Deque<String> trace,
        Deque<String> stack, int index) {

        // Iterative form of Tarjan's strongly connected components search. The explicit stack
        // replaces recursion, and parent records who pushed each node so its low value can be
        // handed up when it finishes. trace holds the nodes of the current search in discovery
        // order.
        stack.push(mat);
        Map<String, String> parent = new HashMap<>();
        parent.put(mat, mat);
        while (!stack.isEmpty()) {
            // A node stays on the stack until it has no unvisited child, so it is peeked again
            // after each child finishes and its children are scanned again.
            mat = stack.peek();
            if (!dfn.containsKey(mat)) { // 第一次遇到此节点，加入此轮深度优先搜索（DFS）路径进行标记
                trace.addLast(mat);
                // time为全局时间戳变量，是伴随整个深度搜索过程的，即其会在不同的DFS中进行传递
                index++;
                dfn.put(mat, index); // 设置节点的发现序
                low.put(mat, index); // 设置节点的追溯值
            }
            boolean flag = false;
            // Children come from the parent key → child rows index, so the graph's nodes are
            // material keys.
            List<LevelMatCode> subMats = keyParentValSubListMap.get(mat);
            if (subMats != null) {
                for (LevelMatCode subMatCode : subMats) {
                    String subMat = subMatCode.getSubMaterialKey();
                    parent.put(subMat, mat);
                    if (!dfn.containsKey(subMat)) {
                        // 此相邻节点未被访问过，遍历其相邻节点
                        flag = true; // 发现未被访问的相邻节点
                        stack.push(subMat);
                    } else { // 当相邻节点早于当前节点压入栈时，并不代表此相邻节点会在当前节点处形成环，只有其未被归属于任何一个强连通分量才行
                        // low[当前节点] = MIN (low[当前节点] ,low[相邻节点])
                        low.put(mat, Math.min(low.get(mat), low.get(subMat)));
                    }
                }
            }
            // flag false means every child now has a discovery number; this is where a recursive
            // version would return.
            if (!flag) { // 如果此节点没有相邻节点或已经遍历完了其所有的相邻节点
                mat = stack.pop(); // 模拟递归返回

                // low[父节点] = MIN (low[父节点] ,low[当前节点])
                low.put(parent.get(mat), Math.min(low.get(parent.get(mat)), low.get(mat)));

                // A node whose low equals its dfn is the root of a component, and trace is popped
                // back to it to collect the members.
                if (low.get(mat).equals(dfn.get(mat))) { // 发现序等于追溯值的节点，是强联通分量的根节点
                    List<String> nestMatGroup = new ArrayList<>();
                    String curMat;
                    // Setting low to Integer.MAX_VALUE means a later edge into a finished
                    // component cannot lower another node's low value.
                    do {
                        curMat = trace.pollLast();
                        nestMatGroup.add(curMat);
                        // 强联通节点的low置为无穷大
                        low.put(curMat, Integer.MAX_VALUE);
                    } while (!mat.equals(curMat));
                    // One-node components are dropped; self-loops are handled through the
                    // self-loop paths instead.
                    if (nestMatGroup.size() > 1) {
                        nestMatGroups.add(nestMatGroup);
                    }
                }
            }
        }
        // Returned so groupConcatPath can pass the counter on to the next run.
        return index;
    }

    /**
     * In DFS
     */
    public static void generatePath(String material, Map<String, List<LevelMatCode>> materialsMap,
        Set<String> errorMatList) {
        // Iterative depth-first search from material that records a path whenever an already
        // visited key is popped. stack and pathStack move in step, and each path ends at its node.
        Deque<String> stack = new ArrayDeque<>();
        Deque<StringBuilder> pathStack = new ArrayDeque<>();
        // visit is local to one start, so each call searches afresh.
        Set<String> visit = new HashSet<>(1024);
        StringBuilder currentPath = new StringBuilder(material);
        stack.push(material);
        pathStack.push(currentPath);

        while (!stack.isEmpty()) {
            material = stack.pop();
            currentPath = pathStack.pop();
            if (visit.contains(material)) {
                // The padding makes the search match whole keys, and the index in the padded
                // string equals the key's start in the unpadded path. Example: "P---A---B---A"
                // with A popped again gives index 4 and records "A---B---A". A node merely reached
                // twice, as in A→B, A→C, C→B, matches only at the end and records "B", which the
                // group parser drops.
                errorMatList.add(currentPath.substring((SPLIT_STR + currentPath + SPLIT_STR).indexOf(SPLIT_STR + material + SPLIT_STR)));
                continue;
            }
            visit.add(material);
            List<LevelMatCode> subMaterials = materialsMap.get(material);
            if (subMaterials != null) {
                for (LevelMatCode subMaterial : subMaterials) {
                    StringBuilder nextPath = new StringBuilder(currentPath).append(SPLIT_STR)
                        .append(subMaterial.getSubMaterialKey());
                    stack.push(subMaterial.getSubMaterialKey());
                    pathStack.push(nextPath);
                }
            }
        }
    }

    /**
     * In DFS
     * 
     * @param parentMat
     * @param materialsMap
     * @param errorMatList
     * @param size
     * @param path
     * @param checkMatIds
     */
    private static void concatPath(LevelMatCode parentMat, Map<String, List<LevelMatCode>> materialsMap,
        Set<String> errorMatList, long[] size, String path, Set<String> checkMatIds) {
        // size counts calls over the whole search and is only logged.
        size[0]++;
        // Recursive depth-first search along child keys, where path is the key chain from the
        // start row down to parentMat. Each branch ends at a leaf or at a repeat cut off as a
        // cycle, though the number of paths grows quickly where substructures are shared.
        List<LevelMatCode> subMatList = materialsMap.get(parentMat.getSubMaterialKey());
        if (subMatList == null) {
            return;
        }
        for (LevelMatCode curMat : subMatList) {
            // Self-loops are recorded by the caller's loop and are not followed here.
            if (curMat.getSubMaterialKey().equals(curMat.getParMaterialKey())) {
                continue;
            }
            String curPath = path + SPLIT_STR + curMat.getSubMaterialKey();
            // The key is searched between separators, in the path with a separator on both ends,
            // so a key that merely begins or ends another key does not count as a repeat.
            // Example: with path "P---A---B" and child A, "---A---" is found at 4 in
            // "---P---A---B---", and "---A---B---A" is recorded as the cycle.
            int index = (SPLIT_STR + path + SPLIT_STR).indexOf(SPLIT_STR + curMat.getSubMaterialKey() + SPLIT_STR);
            if (index > -1) {
                // 当前物料在路径中已经存在，截取一个环
                String epath = SPLIT_STR + curPath.substring(index);
                // A found cycle is recorded and not followed, which is what keeps the recursion
                // finite.
                errorMatList.add(epath);
                continue;
            }
            // 剔除简单的领料单
            if (curMat.getSubMaterialKey().equals(parentMat.getParMaterialKey())
                && parentMat.getSubMaterialKey().equals(curMat.getParMaterialKey())) {
                continue;
            }

            // 存在相同的子项，不再向下走
            if (checkMatIds != null && checkMatIds.contains(curMat.getSubMaterialKey())) {
                continue;
            }

            concatPath(curMat, materialsMap, errorMatList, size, curPath, checkMatIds);
        }
    }

    /**
     * 替换物料树的组嵌套关系为单个节点<br>
     * 
     * @param topMat
     * @param nestMatGroup
     * @return
     */
    private static Map<String, Map<String, LevelMatCode>> replaceMatNodeByMatGroupUseMap(List<LevelMatCode> topMat,
        List<List<String>> nestMatGroup) {
        // 生成新的树，找到组中节点的父级和子级

        List<LevelMatCode> newMatList = new ArrayList<>(10);

        // Maps each group to its first member as representative; one-member groups are skipped
        // since there is nothing to collapse. List keys compare by content, so equal groups share
        // one entry.
        Map<List<String>, String> nestGroupToMatMap = Maps.newHashMapWithExpectedSize(10);

        for (List<String> matGroup : nestMatGroup) {
            // 排除1个成员检查
            if (matGroup.size() == 1) {
                continue;
            }
            String matId = matGroup.get(0);
            nestGroupToMatMap.put(matGroup, matId);
        }

        for (Map.Entry<List<String>, String> nestGroupToMat : nestGroupToMatMap.entrySet()) {
            List<String> nestGroup = nestGroupToMat.getKey();
            // Uses the same layout as getDiffMaterialFromString: a missing lot becomes "" and a
            // missing calckeycol 0.
            String[] keyArr = nestGroupToMat.getValue().split("@");
            long materialId = Long.parseLong(keyArr[0]);
            long materialVer = Long.parseLong(keyArr[1]);
            long materialAuxPropId = Long.parseLong(keyArr[2]);
            long configuredcode = Long.parseLong(keyArr[3]);
            long tracknumber = Long.parseLong(keyArr[4]);
            long project = Long.parseLong(keyArr[5]);
            String lot = "";
            if (keyArr.length >= 7) {
                lot = keyArr[6];
            }
            long calckeycol = 0L;
            if (keyArr.length >= 8) {
                calckeycol = Long.parseLong(keyArr[7]);
            }
            // Groups are applied one after another; because dealGroupMerge leaves them disjoint, a
            // key rewritten to one representative is not matched by another group.
            Set<String> nestGroupSet = new HashSet<>(nestGroup);
            // Each end of a row is rewritten on its own. Edges into a member now point at the
            // representative, edges out of a member start at it, and edges between members become
            // self-loops. Example: group [A,B] with rows P→B, B→A and A→C gives P→A, A→A and A→C.
            for (LevelMatCode calcMat : topMat) {
                if (nestGroupSet.contains(calcMat.getParMaterialKey())
                    && !calcMat.getParMaterialKey().equals(nestGroupToMat.getValue())) {
                    calcMat.setMaterial(materialId);
                    calcMat.setAuxpty(materialAuxPropId);
                    calcMat.setMatversion(materialVer);
                    calcMat.setConfiguredcode(configuredcode);
                    calcMat.setTracknumber(tracknumber);
                    calcMat.setProject(project);
                    calcMat.setLot(lot);
                    calcMat.setCalckeycol(calckeycol);
                }

                if (nestGroupSet.contains(calcMat.getSubMaterialKey())
                    && !calcMat.getSubMaterialKey().equals(nestGroupToMat.getValue())) {
                    calcMat.setSubmaterial(materialId);
                    calcMat.setSubauxpty(materialAuxPropId);
                    calcMat.setSubmatversion(materialVer);
                    calcMat.setSubconfiguredcode(configuredcode);
                    calcMat.setSubtracknumber(tracknumber);
                    calcMat.setSubproject(project);
                    calcMat.setSublot(lot);
                    calcMat.setSubcalckeycol(calckeycol);
                }
            }
        }
        // Dropping self-loops removes the collapsed internal edges, together with any original
        // self-loop, before levels are set.
        for (LevelMatCode calcMat : topMat) {
            if (!calcMat.getSubMaterialKey().equals(calcMat.getParMaterialKey())) {
                newMatList.add(calcMat);
            }
        }
        // Same child key → unique key → row shape as getCalcMat's map.
        Map<String, Map<String, LevelMatCode>> materialsHashMap = Maps.newHashMapWithExpectedSize(20);
        for (LevelMatCode calcMat : newMatList) {
            materialsHashMap.computeIfAbsent(calcMat.getSubMaterialKey(), k -> Maps.newHashMapWithExpectedSize(16))
                .put(calcMat.getUniqueKey(), calcMat);
        }
        return materialsHashMap;
    }

    /**
     * 处理嵌套领料的组<br>
     * 
     * as:A,B,C<br>
     * B,C,D<Br>
     * 合并结果为：<br>
     * A,B,C,D<br>
     * 
     * @param errorMatList
     */
    private static List<List<String>> dealMatGroupListUseSet(Set<String> errorMatList) {
        // Turns each path into the keys of its cycle, reading from the last key back to its
        // earlier occurrence.
        List<Set<String>> nestMatGroup = new ArrayList<>(10);
        for (String errorMatPath : errorMatList) {
            // Paths from concatPath and the self-loop case start with the separator and give an
            // empty first element; paths from generatePath do not.
            String[] pathNodeArr = errorMatPath.split(SPLIT_STR);
            // Fewer than three parts cannot hold a cycle, as with a bare "B"; a self-loop
            // "---A---A" passes and gives a one-member group.
            if (pathNodeArr.length > 2) {
                Set<String> groupIds = new HashSet<>();

                String nestMatId = pathNodeArr[pathNodeArr.length - 1];

                groupIds.add(nestMatId);
                for (int i = pathNodeArr.length - 2; i >= 0; i--) {
                    String nextId = pathNodeArr[i];
                    String[] keyArr = nextId.split("@");
                    // Skips the empty first element, whose split on "@" is a single empty string.
                    if (keyArr.length > 0 && CadEmptyUtils.isEmpty(keyArr[0])) {
                        continue;
                    }
                    // Stops at the earlier occurrence of the last key, so keys before the cycle's
                    // entry are left out. Example: "---P---A---B---A" yields {A, B} without P.
                    if (nestMatId.equals(nextId)) {
                        break;
                    }
                    groupIds.add(nextId);
                }
                if (groupIds.isEmpty()) {
                    continue;
                }
                boolean isMerge = false;
                // A new group is added to every existing group it overlaps, so one cycle can join
                // two groups; those stay separate lists here and are joined by dealGroupMerge.
                for (Set<String> netGroup : nestMatGroup) {
                    boolean isContain = false;
                    for (String gid : groupIds) {
                        if (netGroup.contains(gid)) {
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain) {
                        netGroup.addAll(groupIds);
                        isMerge = true;
                    }
                }
                if (!isMerge) {
                    nestMatGroup.add(groupIds);
                }
            }
        }
        // Member order follows the HashSet, so which member later becomes the representative is
        // not set by the path's order.
        List<List<String>> res = new ArrayList<>(nestMatGroup.size());
        for (Set<String> set : nestMatGroup) {
            res.add(new ArrayList(set));
        }
        return res;
    }

    /**
     * 嵌套领料分组合并
     * 
     * @param nestMatGroup
     */
    public static void dealGroupMerge(List<List<String>> nestMatGroup) {

        // Finds the first pair of distinct groups that share a member, appends the second group's
        // missing members to the first, removes the second and recurses until no pair overlaps. An
        // empty second group counts as overlapping and is removed. Example: [A,B], [C], [B,D]
        // becomes [A,B,D], [C].
        if (nestMatGroup.isEmpty() || nestMatGroup.size() == 1) {
            return;
        }
        boolean isHasMerge = false;
        List<String> delMatGroup = null;
        for (List<String> matGroup : nestMatGroup) {
            for (List<String> dmatGroup : nestMatGroup) {
                // Compares identity, not content, so two equal lists still form a pair and are
                // merged.
                if (matGroup == dmatGroup) {
                    continue;
                }
                List<String> temp = new ArrayList<>();
                temp.addAll(matGroup);
                temp.retainAll(dmatGroup);
                if (temp.isEmpty() && !dmatGroup.isEmpty()) {
                    continue;
                }
                isHasMerge = true;
                delMatGroup = dmatGroup;
                for (String id : dmatGroup) {
                    if (!matGroup.contains(id)) {
                        matGroup.add(id);
                    }
                }
                break;
            }
            if (isHasMerge) {
                break;
            }
        }
        if (isHasMerge) {

            nestMatGroup.remove(delMatGroup);
            // Each recursion follows one merge, so the depth is at most the number of groups.
            dealGroupMerge(nestMatGroup);
        }

    }

    /**
     * 本次检查会筛选一次嵌套父+子的ID
     * 
     * @param lastParentMat
     * @param parentMat
     * @param materialsMap
     * @param errorMatList
     * @param size
     * @param nestMatIds    关联父项的嵌套领料ID
     */
    private static void concatPath1(LevelMatCode lastParentMat, LevelMatCode parentMat,
        Map<String, List<LevelMatCode>> materialsMap, Set<String> errorMatList, long[] size, Set<String> nestMatIds) {
        // Type-1 form of concatPath. It keeps each row's path on the row itself, and it skips a
        // child when the same run of three edges (lastParentMat's parent, parentMat's parent, then
        // curMat's two ends) was walked before anywhere in the search.
        size[0]++;
        List<LevelMatCode> subMatList = materialsMap.get(parentMat.getSubMaterialKey());
        if (subMatList == null) {
            return;
        }

        for (LevelMatCode curMat : subMatList) {
            // The first level has no lastParentMat, so the window check starts one step down.
            if (nestMatIds != null && lastParentMat != null) {
                String key = lastParentMat.getParMaterialKey() + SPLIT_STR + parentMat.getParMaterialKey() + SPLIT_STR
                    + curMat.getParMaterialKey() + SPLIT_STR + curMat.getSubMaterialKey();
                // nestMatIds lives across all start rows, so a window walked from one start also
                // prunes later starts.
                if (!nestMatIds.add(key)) {
                    continue;
                }
            }
            if (curMat.getSubMaterialKey().equals(curMat.getParMaterialKey())) {
                continue;
            }
            // The child's path is the parent's stored path plus its own key.
            curMat.setPath(parentMat.getPath() + SPLIT_STR + curMat.getSubMaterialKey());
            // The same whole-key search as in concatPath.
            int index = (SPLIT_STR + parentMat.getPath() + SPLIT_STR)
                .indexOf(SPLIT_STR + curMat.getSubMaterialKey() + SPLIT_STR);
            if (index > -1) {
                String epath = SPLIT_STR + curMat.getPath().substring(index);
                errorMatList.add(epath);
                continue;
            }
            // 剔除简单的领料单
            if (curMat.getSubMaterialKey().equals(parentMat.getParMaterialKey())
                && parentMat.getSubMaterialKey().equals(curMat.getParMaterialKey())) {
                continue;
            }
            // Passing parentMat as the next lastParentMat slides the three-edge window down one
            // step.
            concatPath1(nestMatIds == null ? null : parentMat, curMat, materialsMap, errorMatList, size, nestMatIds);
        }
    }

    /**
     * 构建物料树<br>
     * 母项|子项<br>
     * 成品1||半成品1<br>
     * 半成品1||半成品2<br>
     * 半成品2||半成品1<br>
     * 嵌套路径<br>
     * 成品1--半成品1--半成品2--半成品1<br>
     * 
     * 从指定物料处截取路径，并在前面加上分隔符<br>
     * 
     * @param errorMatPath
     * @param material
     * @return
     */
    public static String getTreePath(String errorMatPath, String material) {
        // Plain substring search, not bounded by separators; the path is returned from the match
        // with a leading separator, and returned unchanged when there is no match.
        int index = errorMatPath.indexOf(material);
        if (index >= 0) {
            return SPLIT_STR + errorMatPath.substring(index);
        }
        return errorMatPath;
    }

    /**
     * Cuts a path down to its cycle, from the earlier occurrence of the last key to the end, with
     * one leading separator. Example: "---P---A---B---A" is stripped to "P---A---B---A", the
     * earlier A is found at index 1, and "---A---B---A" is returned. Paths of at most two parts
     * come back as given.
     */
    public static String getTreePath(String errorMatPath) {
        // 去首尾分隔符
        String treeMatPath = StringUtils.strip(errorMatPath, SPLIT_STR);
        // StringUtils.strip treats "---" as a set of characters, so every '-' at either end is
        // removed.
        String[] pathNodeArr = treeMatPath.split(SPLIT_STR);
        if (pathNodeArr.length > 2) {
            String nestMatId = pathNodeArr[pathNodeArr.length - 1];
            int index = 0;
            for (index = pathNodeArr.length - 2; index >= 0; index--) {
                String nextId = pathNodeArr[index];
                if (nestMatId.equals(nextId)) {
                    break;
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(SPLIT_STR);
            for (int i = index; i < pathNodeArr.length; i++) {
                sb.append(pathNodeArr[i]);
                if (i < pathNodeArr.length - 1) {
                    sb.append(SPLIT_STR);
                }
            }
            return sb.toString();
        }
        return errorMatPath;
    }

    /**
     * 给物料赋低阶码
     *
     * @param dataMap
     * @return 母项物料键对应的子项物料
     */
    private static Map<String, List<LevelMatCode>> dealLevelNew(Map<String, Map<String, LevelMatCode>> dataMap) {

        // 母项件+母项件ID+物料属性ID
        Map<String, List<LevelMatCode>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);
        // Roots are the rows still at level 0 after reading the DataSet; a row created as a child
        // starts at 1 and is reached through its parent.
        Set<LevelMatCode> topMat = Sets.newHashSetWithExpectedSize(160);
        for (Map.Entry<String, Map<String, LevelMatCode>> entry : dataMap.entrySet()) {
            for (Map.Entry<String, LevelMatCode> subEntry : entry.getValue().entrySet()) {
                LevelMatCode acm = subEntry.getValue();
                if (acm.getLevel() == 0) {
                    topMat.add(acm);
                }
                // Rebuilds the parent key → child rows index, since collapsing and narrowing may
                // have replaced rows.
                if (acm.getMaterial() > 0) {
                    String key = acm.getParMaterialKey();
                    keyParentValSubListMap.computeIfAbsent(key, k -> Lists.newArrayList()).add(acm);
                }
            }
        }

        // 组装路径树
        Map<LevelMatCode, Integer> matsLevels = new HashMap<>(16);
        // matsLevels holds the deepest level given to each row so far; roots enter it at 0.
        for (LevelMatCode mat : topMat) {
            if (!matsLevels.containsKey(mat)) {
                matsLevels.put(mat, 0);
            }
            // Each root's subtree is walked in full, so rows shared by several roots are revisited
            // and can only move deeper.
            setLevel(mat, keyParentValSubListMap, matsLevels);
        }
        return keyParentValSubListMap;
    }

    /**
     * 组装物料嵌套关系
     *
     * @param mat 根物料
     */
    private static void setLevel(LevelMatCode mat, Map<String, List<LevelMatCode>> keyParentValSubListMap,
        Map<LevelMatCode, Integer> matsLevels) {
        // Depth-first walk that gives each child row the larger of its recorded level and its
        // parent's level plus one, then continues from it, so a row ends at the length of its
        // longest path from a root. Example: rows T→A, T→B and A→B give A 1 and B 2; T→B then
        // finds 2 ≥ 1 and keeps 2.
        String key = mat.getSubMaterialKey();
        List<LevelMatCode> subMats = keyParentValSubListMap.get(key);
        if (subMats == null) {
            return;
        }

        for (LevelMatCode calcMat : subMats) {
            // A row keeps its recorded level when that is already deep enough, but its subtree is
            // still walked again.
            if (matsLevels.containsKey(calcMat) && matsLevels.get(calcMat) >= mat.getLevel() + 1) {
                calcMat.setLevel(matsLevels.get(calcMat));
                // Levels above 30 mean the walk has gone round a cycle left after collapsing; this
                // return also abandons the parent's remaining children.
                if (matsLevels.get(calcMat) > 30) {
                    // 死循环，终止
                    return;
                }
            } else {
                calcMat.setLevel(mat.getLevel() + 1);
                matsLevels.remove(calcMat);
                matsLevels.put(calcMat, mat.getLevel() + 1);
                // The guard tests the parent's level, so the child has already been given its
                // level, at least 32, before the walk stops.
                if (mat.getLevel() > 30) {
                    // 死循环，终止
                    return;
                }
            }

            // Without a cycle the recursion depth follows the longest chain; with one, the guards
            // above end it after about 30 levels.
            setLevel(calcMat, keyParentValSubListMap, matsLevels);
        }
    }

    /**
     * 标记非叶子物料
     *
     * @param data
     * @param keyParentValSubListMap
     */
    private static void dealLeaf(Set<LevelMatCode> data, Map<String, List<LevelMatCode>> keyParentValSubListMap) {
        // A row is non-leaf when its child key is some row's parent key; nothing here sets the
        // flag back to true.
        for (LevelMatCode mat : data) {
            String key = mat.getSubMaterialKey();
            if (keyParentValSubListMap.containsKey(key)) {
                if (!keyParentValSubListMap.get(key).isEmpty()) {
                    mat.setIsleaf(false);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static String getMatKey(long materialId, long materialVer, long materialAuxPropId) {
        return String.format("%s@%s@%s", materialId, materialVer, materialAuxPropId);
    }

    /**
     * 下降叶子物料至最大层
     *
     * @param data
     */
    private static void downLeafLevel(Set<LevelMatCode> data, int maxLevel) {
        // Receives only leaf rows, so non-leaf rows keep their computed levels.
        for (LevelMatCode mat : data) {
            mat.setLevel(maxLevel);
        }
    }

    /**
     * 返回指定层级的物料
     *
     * @param level
     * @param data
     * @return
     */
    private static Set<LevelMatCode> getCurLevelMat(int level, Set<LevelMatCode> data) {
        // Reads the stored level, so it must run after downLeafLevel to see the final levels.
        return data.stream().filter(cm -> cm.getLevel() == level).collect(Collectors.toSet());
    }

    /**
     * 返回叶子物料
     *
     * @param data
     * @return
     */
    private static Set<LevelMatCode> getLeafMat(Set<LevelMatCode> data) {
        return data.stream().filter(cm -> cm.isIsleaf()).collect(Collectors.toSet());
    }

    /**
     * 返回最大层级
     *
     * @param data
     * @return
     */
    private static int getMaxLevel(Set<LevelMatCode> data) {
        // Starts at 0, so an empty set gives 0.
        int maxLevel = 0;
        for (LevelMatCode calcMat : data) {
            if (calcMat.getLevel() > maxLevel) {
                maxLevel = calcMat.getLevel();
            }
        }
        return maxLevel;
    }

    /**
     * 返回初始计算物料 keyMap:String 物料+物料属性+辅助属性+配置编码+跟踪号+项目+批号+自定义特征组合键 <br>
     *
     * @param cacheMatDs
     * @return
     */
    private static Map<String, Map<String, LevelMatCode>> getCalcMat(DataSet cacheMatDs) {
        // A null DataSet gives an empty map, which the later steps pass through unchanged.
        Map<String, Map<String, LevelMatCode>> materialsHashMap = Maps.newHashMapWithExpectedSize(32);
        if (cacheMatDs != null) {
            dealCurMat(cacheMatDs, materialsHashMap);
        }
        return materialsHashMap;
    }

    /**
     * Each row names a parent material and, when submaterial is non-zero, one child. The parent
     * becomes a node whose sub fields hold its key and whose parent fields stay unset. The child
     * becomes a node whose parent fields copy that key. A node whose unique key is already stored
     * is dropped in favour of the stored one.
     */
    private static void dealCurMat(DataSet data, Map<String, Map<String, LevelMatCode>> materialsHashMap) {
        Iterator<Row> it = data.iterator();
        Row row = null;
        LevelMatCode curParentMat = null;
        Long curMatId = 0L;
        Long subMatId = 0L;
        LevelMatCode material = null;
        LevelMatCode subMaterial = null;

        // 是否有配置编码字段
        int configuredcodeIndex = data.getRowMeta().getFieldIndex("configuredcode", false);
        // The code treats a negative index as an absent column; the matching field then keeps its
        // default.
        int tracknumberIndex = data.getRowMeta().getFieldIndex("tracknumber", false);
        int projectIndex = data.getRowMeta().getFieldIndex("project", false);
        int lotIndex = data.getRowMeta().getFieldIndex("lot", false);

        int subconfiguredcodeIndex = data.getRowMeta().getFieldIndex("subconfiguredcode", false);
        int subtracknumberIndex = data.getRowMeta().getFieldIndex("subtracknumber", false);
        int subprojectIndex = data.getRowMeta().getFieldIndex("subproject", false);
        int sublotIndex = data.getRowMeta().getFieldIndex("sublot", false);

        int calckeycolIndex = data.getRowMeta().getFieldIndex("calckeycol", false);
        int subcalckeycolIndex = data.getRowMeta().getFieldIndex("subcalckeycol", false);

        while (it.hasNext()) {
            row = it.next();
            // 成品
            curMatId = row.getLong("material");// 母项件

            // A row with material 0 adds nothing, since the child step below also requires a
            // non-zero parent.
            if (curMatId != 0) {
                material = new LevelMatCode();
                // 子项
                material.setSubmaterial(curMatId);
                material.setSubmaterialnumber(row.getString("materialnumber"));
                material.setLevel(0);
                material.setSubauxpty(row.getLong("auxpty"));
                material.setSubmatversion(row.getLong("matversion"));

                if (configuredcodeIndex >= 0) {
                    material.setSubconfiguredcode(row.getLong(configuredcodeIndex));
                }

                if (tracknumberIndex >= 0) {
                    material.setSubtracknumber(row.getLong(tracknumberIndex));
                }

                if (projectIndex >= 0) {
                    material.setSubproject(row.getLong(projectIndex));
                }

                if (lotIndex >= 0) {
                    material.setSublot(row.getString(lotIndex));
                }

                if (calckeycolIndex >= 0) {
                    material.setSubcalckeycol(row.getLong(calckeycolIndex));
                }

                // If this material was stored earlier as some row's child, that child row stands
                // for it instead of a new level-0 node, so it does not become a root. This only
                // happens when that child row came earlier in the DataSet.
                curParentMat = getParentMaterialWithVer(material, materialsHashMap);
                if (curParentMat != null) {
                    material = curParentMat;
                }

                // A non-zero child marks the parent non-leaf before it is stored or merged.
                subMatId = row.getLong("submaterial");
                if (subMatId != 0) {// 成品的下阶
                    material.setIsleaf(false);
                }
                // When the unique key is already stored, the stored node is kept and only takes
                // over this node's non-leaf flag.
                if (!isSameMaterialAndVer(material, materialsHashMap)) {
                    materialsHashMap.computeIfAbsent(material.getSubMaterialKey(),
                        k -> Maps.newHashMapWithExpectedSize(16)).put(material.getUniqueKey(), material);
                }
            }
            // material always comes from this row here, because the condition repeats the non-zero
            // parent check.
            if (curMatId != 0 && subMatId != 0 && material != null) {
                // 下阶
                subMaterial = new LevelMatCode();
                // Apart from the id, the parent fields come from material's key fields, so when a
                // stored row was reused above, the parent side matches that row.
                subMaterial.setMaterial(curMatId);
                subMaterial.setAuxpty(material.getSubauxpty());
                subMaterial.setMatversion(material.getSubmatversion());
                subMaterial.setMaterialnumber(material.getSubmaterialnumber());

                subMaterial.setConfiguredcode(material.getSubconfiguredcode());
                subMaterial.setTracknumber(material.getSubtracknumber());
                subMaterial.setProject(material.getSubproject());
                subMaterial.setLot(material.getSublot());
                subMaterial.setCalckeycol(material.getSubcalckeycol());

                subMaterial.setSubmaterial(subMatId);
                subMaterial.setSubmaterialnumber(row.getString("submaterialnumber"));
                subMaterial.setSubauxpty(row.getLong("subauxpty"));
                subMaterial.setSubmatversion(row.getLong("submatversion"));

                if (subconfiguredcodeIndex >= 0) {
                    subMaterial.setSubconfiguredcode(row.getLong(subconfiguredcodeIndex));
                }

                if (subtracknumberIndex >= 0) {
                    subMaterial.setSubtracknumber(row.getLong(subtracknumberIndex));
                }

                if (subprojectIndex >= 0) {
                    subMaterial.setSubproject(row.getLong(subprojectIndex));
                }

                if (sublotIndex >= 0) {
                    subMaterial.setSublot(row.getString(sublotIndex));
                }
                if (subcalckeycolIndex >= 0) {
                    subMaterial.setSubcalckeycol(row.getLong(subcalckeycolIndex));
                }
                // 父物料的level+1
                subMaterial.setLevel(material.getLevel() + 1);
                // The child's level is its parent's plus one, so a reused parent at level 1 gives
                // level 2; duplicates are merged as for the parent.
                if (!isSameMaterialAndVer(subMaterial, materialsHashMap)) {
                    materialsHashMap.computeIfAbsent(subMaterial.getSubMaterialKey(),
                        k -> Maps.newHashMapWithExpectedSize(16)).put(subMaterial.getUniqueKey(), subMaterial);
                }
            }
        }
    }

    /**
     * Returns the first stored row under this key that is someone's child (parent id above 0), in
     * the inner map's order. computeIfAbsent leaves an empty inner map behind when nothing
     * matches, and later loops skip it.
     */
    private static LevelMatCode getParentMaterialWithVer(LevelMatCode material,
        Map<String, Map<String, LevelMatCode>> materialsHashMap) {
        Map<String, LevelMatCode> map =
            materialsHashMap.computeIfAbsent(material.getSubMaterialKey(), k -> Maps.newHashMapWithExpectedSize(16));
        for (Map.Entry<String, LevelMatCode> entry : map.entrySet()) {
            LevelMatCode getMaterial = entry.getValue();
            if (getMaterial != null && getMaterial.getMaterial() > 0) {
                return getMaterial;
            }
        }
        return null;
    }

    /**
     * True when a node with the same unique key is already stored under this child key; the stored
     * node is then made non-leaf if either node was non-leaf.
     */
    private static boolean isSameMaterialAndVer(LevelMatCode material,
        Map<String, Map<String, LevelMatCode>> materialsHashMap) {
        LevelMatCode getMaterial = materialsHashMap
            .computeIfAbsent(material.getSubMaterialKey(), k -> Maps.newHashMapWithExpectedSize(16))
            .get(material.getUniqueKey());
        if (getMaterial != null) {
            // 物料版本相同并且物料属性也相同时判断是否是叶子节点
            if (material.isIsleaf() != getMaterial.isIsleaf()) {
                getMaterial.setIsleaf(false);
            }
            return true;
        }

        return false;
    }

}
