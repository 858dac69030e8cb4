package kd.macc.sca.algox.costrec.function;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Applies the non-recovery settings (sca_matreductset) to the recovery rows of one product in one
 * inventory org. The settings are keyed "calOrgId@invOrgId", else "calOrgId@0" for the whole cal org:
 * <ul>
 * <li>materials not recovered at all (by id): below such a material nothing is decomposed, so the rows under
 * it are dropped and it stays a leaf; a product that is such a material keeps only its first level;</li>
 * <li>materials not recovered as a sub-item (by tree path pattern "@id@"): the rows under them are dropped
 * wherever they appear inside another material's tree.</li>
 * </ul>
 */
public class CostRecoveryNotRecFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final Map<String, Set<Long>> notRecMatByOrgKey;

    private final Map<String, Set<String>> notRecAsSubPatternByOrgKey;

    public CostRecoveryNotRecFunction(Map<String, Set<Long>> notRecMatByOrgKey,
            Map<String, Set<String>> notRecAsSubPatternByOrgKey) {
        this.notRecMatByOrgKey = notRecMatByOrgKey;
        this.notRecAsSubPatternByOrgKey = notRecAsSubPatternByOrgKey;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int calOrgIndex = sourceRowMeta.getFieldIndex("calOrgId");
        int invOrgIndex = sourceRowMeta.getFieldIndex("invOrgId");
        int materialIndex = sourceRowMeta.getFieldIndex("materialId");
        int levelIndex = sourceRowMeta.getFieldIndex("level");
        int treepathIndex = sourceRowMeta.getFieldIndex("treepath");
        Set<Long> notRecMats = null;
        Set<String> notRecAsSubPatterns = null;
        for (RowX row : iterable) {
            if (notRecMats == null) {
                String orgKey = row.getLong(calOrgIndex) + "@" + row.getLong(invOrgIndex);
                String calOrgKey = row.getLong(calOrgIndex) + "@0";
                notRecMats = setting(notRecMatByOrgKey, orgKey, calOrgKey);
                notRecAsSubPatterns = setting(notRecAsSubPatternByOrgKey, orgKey, calOrgKey);
            }
            Integer level = row.getInteger(levelIndex);
            if (level != null && level > 1 && notRecMats.contains(row.getLong(materialIndex))) {
                continue;
            }
            String treepath = row.getString(treepathIndex);
            if (treepath != null && isUnderNotRecMat(treepath, notRecMats, notRecAsSubPatterns)) {
                continue;
            }
            collector.collect(row);
        }
    }

    /** Whether a material of the settings sits inside the path (not first, not last). */
    private static boolean isUnderNotRecMat(String treepath, Set<Long> notRecMats, Set<String> notRecAsSubPatterns) {
        String[] mats = treepath.split("@");
        for (int i = 1; i < mats.length - 1; i++) {
            String pattern = "@" + mats[i] + "@";
            if (notRecAsSubPatterns.contains(pattern)) {
                return true;
            }
            try {
                if (notRecMats.contains(Long.valueOf(mats[i]))) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a material id: no setting applies
            }
        }
        return false;
    }

    private static <T> Set<T> setting(Map<String, Set<T>> map, String orgKey, String calOrgKey) {
        Set<T> set = map == null ? null : map.get(orgKey);
        if (set == null && map != null) {
            set = map.get(calOrgKey);
        }
        return set == null ? Collections.emptySet() : set;
    }
}
