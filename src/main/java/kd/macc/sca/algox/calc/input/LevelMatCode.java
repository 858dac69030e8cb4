/*
 * Represents one parent-to-child material relation. Each side's eight identifying parts are joined
 * into a key by getKey, and the two keys joined with "|" identify the relation. The level, leaf
 * flag and path are set by the code that walks the relations, not derived here.
 */
package kd.macc.sca.algox.calc.input;

/**
 * <p>
 *    低阶码物料：一条母项→子项关系（母项为空时即顶层物料本身），带低阶码、叶子标识和搜索路径。
 * </p>
 * The material keys read "material@version@auxpty@configuredcode@tracknumber@project@lot@calckeycol", the
 * layout MaterialLevelHelper.getDiffMaterialFromString parses. Rows are kept in sets and maps while their
 * level and keys change, so equality stays the identity of the row.
 */
public class LevelMatCode {

    // 母项
    private long material;
    /**
     * The parent parts other than the material can be read only through getParMaterialKey, and
     * they stay 0 when never set.
     */
    private long matversion;
    private long auxpty;
    private long configuredcode;
    private long tracknumber;
    private long project;
    /**
     * Starting lot as "" keeps an unset lot empty in the key.
     */
    private String lot = "";
    private long calckeycol;
    /**
     * The number is not part of either key, so two rows that differ only by number share a key.
     */
    private String materialnumber;

    // 子项
    private long submaterial;
    private long submatversion;
    private long subauxpty;
    private long subconfiguredcode;
    private long subtracknumber;
    private long subproject;
    /**
     * This starts as "" for the same reason as lot.
     */
    private String sublot = "";
    private long subcalckeycol;
    private String submaterialnumber;

    /**
     * 低阶码
     */
    private int level;
    /**
     * 是否叶子物料（默认是）
     */
    private boolean isleaf = true;
    /**
     * 嵌套检查的搜索路径
     */
    private String path;

    /**
     * 子项物料键
     */
    public String getSubMaterialKey() {
        // For example, submaterial 5 with every other part 0 and an empty lot gives
        // "5@0@0@0@0@0@@0".
        return getKey(submaterial, submatversion, subauxpty, subconfiguredcode, subtracknumber, subproject, sublot,
            subcalckeycol);
    }

    /**
     * 母项物料键
     */
    public String getParMaterialKey() {
        return getKey(material, matversion, auxpty, configuredcode, tracknumber, project, lot, calckeycol);
    }

    /**
     * 母项+子项：一条关系的唯一键
     */
    public String getUniqueKey() {
        // For example, parent 1 and child 5, all else 0, give "1@0@0@0@0@0@@0|5@0@0@0@0@0@@0".
        return getParMaterialKey() + "|" + getSubMaterialKey();
    }

    /**
     * The parts always come out in this order, and the lot sits between two "@" even when empty.
     */
    private static String getKey(long materialId, long version, long aux, long configured, long track, long project,
        String lot, long calckeycol) {
        return materialId + "@" + version + "@" + aux + "@" + configured + "@" + track + "@" + project + "@"
            + (lot == null ? "" : lot) + "@" + calckeycol;
    }

    public long getMaterial() {
        return material;
    }

    public void setMaterial(long material) {
        this.material = material;
    }

    public void setMatversion(long matversion) {
        this.matversion = matversion;
    }

    public void setAuxpty(long auxpty) {
        this.auxpty = auxpty;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public void setProject(long project) {
        this.project = project;
    }

    /**
     * Null is accepted here, and getKey still renders it as an empty lot.
     */
    public void setLot(String lot) {
        this.lot = lot;
    }

    public void setCalckeycol(long calckeycol) {
        this.calckeycol = calckeycol;
    }

    public void setMaterialnumber(String materialnumber) {
        this.materialnumber = materialnumber;
    }

    public long getSubmaterial() {
        return submaterial;
    }

    public void setSubmaterial(long submaterial) {
        this.submaterial = submaterial;
    }

    public long getSubmatversion() {
        return submatversion;
    }

    public void setSubmatversion(long submatversion) {
        this.submatversion = submatversion;
    }

    public long getSubauxpty() {
        return subauxpty;
    }

    public void setSubauxpty(long subauxpty) {
        this.subauxpty = subauxpty;
    }

    public long getSubconfiguredcode() {
        return subconfiguredcode;
    }

    public void setSubconfiguredcode(long subconfiguredcode) {
        this.subconfiguredcode = subconfiguredcode;
    }

    public long getSubtracknumber() {
        return subtracknumber;
    }

    public void setSubtracknumber(long subtracknumber) {
        this.subtracknumber = subtracknumber;
    }

    public long getSubproject() {
        return subproject;
    }

    public void setSubproject(long subproject) {
        this.subproject = subproject;
    }

    public String getSublot() {
        return sublot;
    }

    public void setSublot(String sublot) {
        this.sublot = sublot;
    }

    public long getSubcalckeycol() {
        return subcalckeycol;
    }

    public void setSubcalckeycol(long subcalckeycol) {
        this.subcalckeycol = subcalckeycol;
    }

    public String getSubmaterialnumber() {
        return submaterialnumber;
    }

    public void setSubmaterialnumber(String submaterialnumber) {
        this.submaterialnumber = submaterialnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * This is true until the walk sets it otherwise.
     */
    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path is stored exactly as given and is not checked against the keys.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
