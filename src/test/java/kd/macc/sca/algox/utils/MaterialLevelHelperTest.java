package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.algox.calc.input.LevelMatCode;
import launch.Launcher;

class MaterialLevelHelperTest {

    private static String key(long material) {
        return material + "@0@0@0@0@0@@0";
    }

    private static List<Set<Long>> levels(Object value) {
        List<Set<Long>> r = new ArrayList<>();
        for (Object level : (List<?>) value) {
            r.add(((List<?>) level).stream().map(m -> ((LevelMatCode) m).getSubmaterial()).collect(Collectors.toSet()));
        }
        return r;
    }

    private static JSONObject row(long parent, long child) {
        return JSONObject.parseObject(String.format("{\"material\": %d, \"matversion\": 0, \"auxpty\": 0, \"materialnumber\": \"N%d\","
            + "\"submaterial\": %d, \"submatversion\": 0, \"subauxpty\": 0, \"submaterialnumber\": \"N%d\"}", parent, parent, child, child));
    }

    @Test
    void aNestedLoopBecomesOneGroupAndLeavesGoToTheDeepestLevel() throws Exception {
        Launcher.Result r = Launcher.run("example/seeds/materiallevel.json");
        assertNull(r.error);
        // P -> A -> B -> A (loop) and B -> R; P -> R2; Q stands alone. B is merged into A.
        assertEquals(List.of(Set.of(6L, 5L, 4L), Set.of(2L), Set.of(1L)), levels(r.value));
        assertEquals("[[\"" + key(2) + "\",\"" + key(3) + "\"]]", r.filled.get(4));
    }

    @Test
    void everyNestSearchGivesTheSameGroups() throws Exception {
        for (String type : new String[] {"0", "1", "2", "3", "4"}) {
            JSONObject seed = Launcher.seed("example/seeds/materiallevel.json");
            JSONArray rows = seed.getJSONObject("run").getJSONArray("args").getJSONArray(0);
            rows.add(row(4, 7));
            rows.add(row(7, 3));
            rows.add(row(8, 8));
            seed.put("entities", JSONObject.parseObject("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"nestMatDealPerform\", \"value\": \"" + type + "\"}]}"));
            Launcher.Result r = Launcher.run(seed);
            assertNull(r.error, type);
            // B -> R -> G -> B closes a second loop through B, so A, B, R and G are one group; the
            // self-loop of H is a group of one, which changes nothing.
            Set<Set<Object>> groups = JSONArray.parseArray(r.filled.get(4)).stream()
                .map(g -> (Set<Object>) new HashSet<Object>((List<?>) g)).collect(Collectors.toSet());
            groups.remove(Set.of(key(8)));
            assertEquals(Set.of(Set.of(key(2), key(3), key(4), key(7))), groups, type);
            // All of the group's children are inside it now, so the member standing for it (the first
            // one found) is a leaf at the deepest level.
            List<Set<Long>> levels = levels(r.value);
            assertEquals(Set.of(1L, 8L), levels.get(1), type);
            Set<Long> group = new HashSet<>(levels.get(0));
            assertEquals(Set.of(5L, 6L), Set.of(group.remove(5L) ? 5L : 0L, group.remove(6L) ? 6L : 0L), type);
            assertEquals(1, group.size(), type);
            assertTrue(Set.of(2L, 3L, 4L, 7L).containsAll(group), type);
        }
    }

    @Test
    void aKeyEndingALongerKeyOnThePathIsNoRepeat() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/materiallevel.json");
        seed.getJSONObject("run").getJSONArray("args").set(0, new JSONArray(List.of(row(11, 1), row(1, 2))));
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        // "1@..." is the end of "11@...", not a second 1: no nest group and no cycle path.
        assertNull(r.filled.get(4));
        assertNull(r.filled.get(5));
    }

    @Test
    void theGroupSearchMatchesWholeKeysWhenItWritesTheCyclePaths() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/materiallevel.json");
        seed.getJSONObject("run").getJSONArray("args").set(0, new JSONArray(List.of(row(2, 3), row(3, 2), row(2, 1),
            row(2, 21), row(21, 7), row(7, 1), row(1, 9))));
        seed.put("entities", JSONObject.parseObject("{\"cad_bgparam\": [{\"id\": 1, \"key\": \"nestMatDealPerform\", \"value\": \"4\"}]}"));
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        // 1 is reached twice (from 2 and through 21 and 7), which is no loop: only 2 and 3 nest.
        Set<Set<Object>> groups = JSONArray.parseArray(r.filled.get(4)).stream()
            .map(g -> (Set<Object>) new HashSet<Object>((List<?>) g)).collect(Collectors.toSet());
        assertEquals(Set.of(Set.of(key(2), key(3))), groups);
    }

    @Test
    void specifiedMaterialsKeepTheirParentsAndTheirNestGroup() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/materiallevel.json");
        JSONArray args = seed.getJSONObject("run").getJSONArray("args");
        args.set(1, JSONArray.parseArray("[\"4@0@0@0@0@0\"]"));
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        // R's parent is the group A/B, whose parent is P; R2 and Q drop out.
        assertEquals(List.of(Set.of(4L), Set.of(2L), Set.of(1L)), levels(r.value));
    }

    @Test
    void materialKeysParseWithOrWithoutLotAndCalcKey() {
        LevelMatCode code = MaterialLevelHelper.getDiffMaterialFromString("100@2@3@4@5@6@L1@7");
        assertEquals("100@2@3@4@5@6@L1@7", code.getSubMaterialKey());
        assertEquals("100@2@0@0@0@0@@0", MaterialLevelHelper.getDiffMaterialFromString("100@2@0@0@0@0").getSubMaterialKey());
        List<List<String>> groups = new ArrayList<>(List.of(new ArrayList<>(List.of("A", "B")), new ArrayList<>(List.of("C")),
            new ArrayList<>(List.of("B", "D")), new ArrayList<>(List.of("D", "E"))));
        MaterialLevelHelper.dealGroupMerge(groups);
        assertEquals(2, groups.size());
        assertEquals(Set.of("A", "B", "D", "E"), new HashSet<>(groups.get(0)));
    }
}
