/*
 * Describes one row of a parent-to-child structure: a parent material with its account,
 * organisation, version, auxiliary property and key column; one cost element and sub-element; one
 * child material with its quantity, amount and coefficient; and a level and two tree paths.
 * Equality and hashing use only the identifying ids and the two paths. The amounts, quantity,
 * coefficient, element type, level and isunabsorb are left out, so rows that differ only in those
 * values collapse into one entry of a HashSet or HashMap. The hash is computed once and cached.
 */
package kd.macc.sca.algox.costrec;

import java.math.BigDecimal;

public class HalfprdStructureInfo {
	private Long costaccountId;// 成本账户 
	private Long mfgorgId;// 成本中心
	private Long materialId;// 半成品母件
	private Long matverId; // 半成品母件版本；
	private Long auxpropId; // 辅助属性
	private Long calckeycolId; // 核算维度
	private BigDecimal totalAmt;// 半成品明细总成本
	private Long elementId;// 半成品成本要素
	private Long subelementId;// 半成品成本项目


	private String elementtype; // 成本要素类型


	private Long submaterialId;// 半成品子项物料
	private Long submatverId;// 半成品子项物料的版本
	private Long subauxpropId;// 半成品子项的辅助属性
	private Long subcalckeycolId; // 半成品子项核算维度
	private Long subbaseunitId;//半成品子项基本单位
	private BigDecimal submatQty;// 半成品子项物料数量
	private BigDecimal submatAmt;// 半成品子项物料成本
	private BigDecimal submatAmtCoef; // 半成品子项物料成本系数
	/**
	 * Defaults to the string "0" rather than null; it takes no part in equals or hashCode.
	 */
	private String isunabsorb = "0";//是否非正常损耗
	private Integer level;//阶次
	private String treepath;//树状结构路径
	private String keytreepath;//树状结构路径(key字段的id路径)

	public String getElementtype() {
		return elementtype;
	}


	public void setElementtype(String elementtype) {
		this.elementtype = elementtype;
	}

	public Long getCostaccountId() {
		return costaccountId;
	}


	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}


	public Long getMfgorgId() {
		return mfgorgId;
	}


	public void setMfgorgId(Long mfgorgId) {
		this.mfgorgId = mfgorgId;
	}


	public Long getMaterialId() {
		return materialId;
	}


	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}


	public Long getMatverId() {
		return matverId;
	}


	public void setMatverId(Long matverId) {
		this.matverId = matverId;
	}


	public Long getAuxpropId() {
		return auxpropId;
	}


	public void setAuxpropId(Long auxpropId) {
		this.auxpropId = auxpropId;
	}
	

	public BigDecimal getTotalAmt() {
		return totalAmt;
	}


	public void setTotalAmt(BigDecimal totalAmt) {
		this.totalAmt = totalAmt;
	}


	public Long getElementId() {
		return elementId;
	}


	public void setElementId(Long elementId) {
		this.elementId = elementId;
	}


	public Long getSubelementId() {
		return subelementId;
	}


	public void setSubelementId(Long subelementId) {
		this.subelementId = subelementId;
	}


	public Long getSubmaterialId() {
		return submaterialId;
	}


	public void setSubmaterialId(Long submaterialId) {
		this.submaterialId = submaterialId;
	}


	public Long getSubmatverId() {
		return submatverId;
	}


	public void setSubmatverId(Long submatverId) {
		this.submatverId = submatverId;
	}


	public Long getSubauxpropId() {
		return subauxpropId;
	}


	public void setSubauxpropId(Long subauxpropId) {
		this.subauxpropId = subauxpropId;
	}


	public Long getSubbaseunitId() {
		return subbaseunitId;
	}


	public void setSubbaseunitId(Long subbaseunitId) {
		this.subbaseunitId = subbaseunitId;
	}


	public BigDecimal getSubmatQty() {
		return submatQty;
	}


	public void setSubmatQty(BigDecimal submatQty) {
		this.submatQty = submatQty;
	}


	public BigDecimal getSubmatAmt() {
		return submatAmt;
	}


	public void setSubmatAmt(BigDecimal submatAmt) {
		this.submatAmt = submatAmt;
	}


	public BigDecimal getSubmatAmtCoef() {
		return submatAmtCoef;
	}


	public void setSubmatAmtCoef(BigDecimal submatAmtCoef) {
		this.submatAmtCoef = submatAmtCoef;
	}


	public String getIsunabsorb() {
		return isunabsorb;
	}


	public void setIsunabsorb(String isunabsorb) {
		this.isunabsorb = isunabsorb;
	}


	public Integer getLevel() {
		return level;
	}


	public void setLevel(Integer level) {
		this.level = level;
	}


	public String getTreepath() {
		return treepath;
	}


	public void setTreepath(String treepath) {
		this.treepath = treepath;
	}


	public String getKeytreepath() {
		return keytreepath;
	}


	public void setKeytreepath(String keytreepath) {
		this.keytreepath = keytreepath;
	}


	public Long getCalckeycolId() {
		return calckeycolId;
	}


	public void setCalckeycolId(Long calckeycolId) {
		this.calckeycolId = calckeycolId;
	}


	public Long getSubcalckeycolId() {
		return subcalckeycolId;
	}


	public void setSubcalckeycolId(Long subcalckeycolId) {
		this.subcalckeycolId = subcalckeycolId;
	}

	/**
	 * Boxed so that null can mean "not yet computed"; it is not part of equality.
	 */
	private Integer hashcode;

	// 首次调用时计算并缓存哈希值
	@Override
	public int hashCode() {
		// The cached value is never recomputed, so a key field changed after the first call leaves
		// the hash out of step with equals. Set all key fields before putting the object into a
		// hash-based collection.
		if (hashcode == null) {
			hashcode = buildHashCode();
		}
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null, so equals(null) returns false; instances of
		// subclasses pass it.
		if (!(obj instanceof HalfprdStructureInfo)) {
			return false;
		}
		HalfprdStructureInfo other = (HalfprdStructureInfo) obj;
		// Compares the same fields as buildHashCode, so equal objects get equal hash codes; a
		// field added to one method must be added to the other. Two rows that differ only in
		// submatQty, for example 2 against 5, are equal.
		return equalsValue(costaccountId, other.costaccountId)
				&& equalsValue(mfgorgId, other.mfgorgId)
				&& equalsValue(materialId, other.materialId)
				&& equalsValue(matverId, other.matverId)
				&& equalsValue(auxpropId, other.auxpropId)
				&& equalsValue(calckeycolId, other.calckeycolId)
				&& equalsValue(elementId, other.elementId)
				&& equalsValue(subelementId, other.subelementId)
				&& equalsValue(submaterialId, other.submaterialId)
				&& equalsValue(submatverId, other.submatverId)
				&& equalsValue(subauxpropId, other.subauxpropId)
				&& equalsValue(subcalckeycolId, other.subcalckeycolId)
				&& equalsValue(treepath, other.treepath)
				&& equalsValue(keytreepath, other.keytreepath);
	}

	private int buildHashCode() {
		// Folds the fields with the 31 multiplier: each step multiplies the running value by 31
		// and adds the next field's hash, using 0 for null, and lets int arithmetic wrap on
		// overflow. With only costaccountId = 1L set: 31*1 + 1 = 32, and each later null field
		// multiplies by 31 and adds 0.
		int result = 1;
		result = 31 * result + ((costaccountId == null) ? 0 : costaccountId.hashCode());
		result = 31 * result + ((mfgorgId == null) ? 0 : mfgorgId.hashCode());
		result = 31 * result + ((materialId == null) ? 0 : materialId.hashCode());
		result = 31 * result + ((matverId == null) ? 0 : matverId.hashCode());
		result = 31 * result + ((auxpropId == null) ? 0 : auxpropId.hashCode());
		result = 31 * result + ((calckeycolId == null) ? 0 : calckeycolId.hashCode());
		result = 31 * result + ((elementId == null) ? 0 : elementId.hashCode());
		result = 31 * result + ((subelementId == null) ? 0 : subelementId.hashCode());
		result = 31 * result + ((submaterialId == null) ? 0 : submaterialId.hashCode());
		result = 31 * result + ((submatverId == null) ? 0 : submatverId.hashCode());
		result = 31 * result + ((subauxpropId == null) ? 0 : subauxpropId.hashCode());
		result = 31 * result + ((subcalckeycolId == null) ? 0 : subcalckeycolId.hashCode());
		result = 31 * result + ((treepath == null) ? 0 : treepath.hashCode());
		result = 31 * result + ((keytreepath == null) ? 0 : keytreepath.hashCode());
		return result;
	}

	/**
	 * Null matches only null; otherwise the first value's equals decides, so one Long 7 matches
	 * another Long 7 object by value, while a Long never matches a String.
	 */
	private boolean equalsValue(Object v1, Object v2) {
		if (v1 == null) {
			return v2 == null;
		}
		return v1.equals(v2);
	}

}
