package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

/**
 * One material of a material tree as the legality checks walk it: the material, its parent (0 for none),
 * its number, and what the walk sets (level, id path and number path joined with "@", leaf flag).
 */
public class CalcMaterial implements Serializable {

    private static final long serialVersionUID = 1L;

    private long materialId;

    private long parentId;

    private String materialNumber;

    private String path;

    private String numberPath;

    private int level;

    private boolean isleaf = true;

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNumberPath() {
        return numberPath;
    }

    public void setNumberPath(String numberPath) {
        this.numberPath = numberPath;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }
}
