// Stand-in for the sibling module's kd.macc.cad.common.dto.MaterialCodeDto: one material with its level
// dimensions in the difference calculation's level lists. Its key is
// "material@matversion@auxpty@configuredcode@tracknumber@project@lot@calckeycol", the format the
// module's own level code writes and parses.
package kd.macc.cad.common.dto;

import java.io.Serializable;

public class MaterialCodeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private long material;
    private long matversion;
    private long auxpty;
    private long configuredcode;
    private long tracknumber;
    private long project;
    private String lot;
    private long calckeycol;

    public MaterialCodeDto() {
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

    public long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(long auxpty) {
        this.auxpty = auxpty;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public void setCalckeycol(long calckeycol) {
        this.calckeycol = calckeycol;
    }

    /** For example material 100, version 2, lot "L1" and zeros elsewhere give "100@2@0@0@0@0@L1@0". */
    public String getMaterialKey() {
        return material + "@" + matversion + "@" + auxpty + "@" + configuredcode + "@" + tracknumber + "@"
            + project + "@" + (lot == null ? "" : lot) + "@" + calckeycol;
    }
}
