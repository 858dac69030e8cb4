package kd.macc.sca.algox.restore.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import launch.Launcher;

class DiffTransOutReworkFilterFunctionTest {

    private static JSONObject row(long id, long material, String lot, long submaterial, String sublot) {
        JSONObject r = new JSONObject(true);
        r.put("id", id);
        r.put("createtype", "W");
        r.put("costobject", 1L);
        r.put("material", material);
        r.put("lot", lot);
        r.put("submaterial", submaterial);
        r.put("sublot", sublot);
        return r;
    }

    /** The ids of the rows kept, with the nested group {11@L1, 12@L2} and lot as a calculation dimension. */
    @SuppressWarnings("unchecked")
    private static List<Long> kept(boolean isRework) throws Exception {
        JSONObject run = new JSONObject(true);
        run.put("class", DiffTransOutReworkFilterFunction.class.getName());
        JSONArray args = JSON.parseArray("[[[\"11@L1\", \"12@L2\"]], [\"material\", \"lot\"]]");
        args.add(isRework);
        args.add(null);
        args.add(null);
        run.put("args", args);
        run.put("groupBy", JSON.parseArray("[\"createtype\", \"costobject\", \"material\"]"));
        // Row 1 pairs two members of the group, row 2 a member with an outside material, row 3 a member with
        // the other member's material under another lot.
        run.put("rows", JSON.toJSON(List.of(row(1, 11, "L1", 12, "L2"), row(2, 11, "L1", 13, ""), row(3, 12, "L2", 11, "L9"))));
        JSONObject seed = new JSONObject();
        seed.put("run", run);
        List<Long> ids = new ArrayList<>();
        for (Object[] r : (List<Object[]>) Launcher.run(seed).value) {
            ids.add((Long) r[0]);
        }
        ids.sort(null);
        return ids;
    }

    @Test
    void theReworkPassKeepsWhatTheRegularPassDrops() throws Exception {
        assertEquals(List.of(1L), kept(true));
        assertEquals(List.of(2L, 3L), kept(false));
    }
}
