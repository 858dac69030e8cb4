/*
 * Carries the settings and tallies that a cost recovery run passes around as one mutable bean:
 * account, organisation, period and currency ids, date bounds, rounding scales, option and debug
 * flags, report and record ids, counters, and several id sets and maps. It has no logic, only
 * fields with getters and setters, so each value is whatever a caller last set or the Java
 * default. Because it is Serializable, the object and everything it references are written out
 * together. Collections are held by reference rather than copied.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CostRecoveryParams implements Serializable {

	/**
	 * Fixing the serial version keeps the stream form stable; if it is changed, instances written
	 * with the old value throw InvalidClassException when read back.
	 */
	private static final long serialVersionUID = -8141190398416053209L;

	private long costAccountId;

	/**
	 * Sets and maps are stored as the exact object passed to the setter and returned as is by the
	 * getter, so caller and bean share one collection. For serialization to succeed, the
	 * collection and its elements must themselves be Serializable.
	 */
	private Set<Long> relationCostAccountIds;

	private long calOrgId;

	private Set<Long> relationCalOrgIds;

	/**
	 * Maps one Long id to another and stays null until set; nothing here checks its keys or
	 * values.
	 */
	private Map<Long,Long> relaOrgCostAccountMap;

	private String calRange;

	private String calDimension;

	/**
	 * Primitive ids such as this one read 0 until set, so an id of 0 cannot be told apart from one
	 * that was never set.
	 */
	private long periodId;

	private long nextPeriodId;

	/**
	 * Both date bounds start null and are not checked against each other, so a startDate later
	 * than endDate is accepted here.
	 */
	private Date startDate;

	private Date endDate;

	private long manuOrgId;

	private long currencyId;

	private long taskId;

	private boolean isDebug;

	private boolean isUsePreConstr;

	private boolean checkMaterial;

	/**
	 * The three scale fields default to 0; nothing here checks that they are non-negative or
	 * consistent with each other.
	 */
	private int amtScale;

	private int priceScale;

	private int priceSaveScale;

	private long defaultElementId;

	private long defaultSubElementId;

	/**
	 * The boxed ids from here to taskRecordId start null rather than 0, so unboxing one that was
	 * never set throws NullPointerException.
	 */
	private Long checkResultId;

	private Long checkConfigId;

	private Long calcReportId;

	private Long checkReportId;
	
	private Long taskRecordId;

	private long time;

	/**
	 * Counters are plain ints starting at 0, and setters overwrite rather than add, so a caller
	 * building a total must read, add and set it back.
	 */
	private int totalCcCount;

	private int totalCoCount;

	private int successCcCount;
	
	/**
	 * Unlike its sibling counters this one is a boxed Long, null until set, so it must be
	 * null-checked before arithmetic.
	 */
	private Long successCoCount;

	private int checkfailCount;

	private int checkNoPassCount;

	private int checkRemindCount;

	private Set<Long> leafMatIdsSet;

	/**
	 * Starts null, so getMatPricise returns null rather than 0 until a value is set.
	 */
	private Integer matPricise=null;

	private String periodIsCurrent;

	private String appnum;

	/**
	 * debugColName and debugColValue are independent strings; nothing here pairs or validates
	 * them.
	 */
	private String debugColName;

	private String debugColValue;

	public String getDebugColName() {
		return debugColName;
	}

	public void setDebugColName(String debugColName) {
		this.debugColName = debugColName;
	}

	public String getDebugColValue() {
		return debugColValue;
	}

	public void setDebugColValue(String debugColValue) {
		this.debugColValue = debugColValue;
	}

	/**
	 * A List keeps insertion order and can hold the same id twice, unlike the Set fields above.
	 */
	private List<Long> calcManuOrgIds;

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public String getPeriodIsCurrent() {
		return periodIsCurrent;
	}

	public void setPeriodIsCurrent(String periodIsCurrent) {
		this.periodIsCurrent = periodIsCurrent;
	}

	public Long getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTotalCcCount() {
		return totalCcCount;
	}

	public void setTotalCcCount(int totalCcCount) {
		this.totalCcCount = totalCcCount;
	}

	public int getTotalCoCount() {
		return totalCoCount;
	}

	public void setTotalCoCount(int totalCoCount) {
		this.totalCoCount = totalCoCount;
	}

	public int getSuccessCcCount() {
		return successCcCount;
	}

	public void setSuccessCcCount(int successCcCount) {
		this.successCcCount = successCcCount;
	}

	public Long getSuccessCoCount() {
		return successCoCount;
	}

	public void setSuccessCoCount(Long successCoCount) {
		this.successCoCount = successCoCount;
	}

	public long getCostAccountId() {
		return costAccountId;
	}
	
	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}
	
	public Long getCheckConfigId() {
		return checkConfigId;
	}

	public void setCheckConfigId(Long checkConfigId) {
		this.checkConfigId = checkConfigId;
	}

	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getNextPeriodId() {
		return nextPeriodId;
	}

	public void setNextPeriodId(long nextPeriodId) {
		this.nextPeriodId = nextPeriodId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public long getManuOrgId() {
		return manuOrgId;
	}

	public void setManuOrgId(long manuOrgId) {
		this.manuOrgId = manuOrgId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Boolean properties follow the JavaBeans pattern: the getter takes the is prefix and the
	 * setter drops it, as in setDebug and setUsePreConstr.
	 */
	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public boolean isUsePreConstr() {
		return isUsePreConstr;
	}

	public void setUsePreConstr(boolean isUsePreConstr) {
		this.isUsePreConstr = isUsePreConstr;
	}

	public int getAmtScale() {
		return amtScale;
	}

	public void setAmtScale(int amtScale) {
		this.amtScale = amtScale;
	}

	public int getPriceScale() {
		return priceScale;
	}

	public void setPriceScale(int priceScale) {
		this.priceScale = priceScale;
	}

	public int getPriceSaveScale() {
		return priceSaveScale;
	}

	public void setPriceSaveScale(int priceSaveScale) {
		this.priceSaveScale = priceSaveScale;
	}

	public long getDefaultElementId() {
		return defaultElementId;
	}

	public void setDefaultElementId(long defaultElementId) {
		this.defaultElementId = defaultElementId;
	}

	public long getDefaultSubElementId() {
		return defaultSubElementId;
	}

	public void setDefaultSubElementId(long defaultSubElementId) {
		this.defaultSubElementId = defaultSubElementId;
	}

	/**
	 * Returns the stored set itself, so changes made through the result are seen by every holder
	 * of this bean.
	 */
	public Set<Long> getLeafMatIdsSet() {
		return leafMatIdsSet;
	}

	public void setLeafMatIdsSet(Set<Long> leafMatIdsSet) {
		this.leafMatIdsSet = leafMatIdsSet;
	}

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public Set<Long> getRelationCostAccountIds() {
		return relationCostAccountIds;
	}

	public void setRelationCostAccountIds(Set<Long> relationCostAccountIds) {
		this.relationCostAccountIds = relationCostAccountIds;
	}

	public Set<Long> getRelationCalOrgIds() {
		return relationCalOrgIds;
	}

	public void setRelationCalOrgIds(Set<Long> relationCalOrgIds) {
		this.relationCalOrgIds = relationCalOrgIds;
	}

	public String getCalRange() {
		return calRange;
	}

	public void setCalRange(String calRange) {
		this.calRange = calRange;
	}

	public String getCalDimension() {
		return calDimension;
	}

	public void setCalDimension(String calDimension) {
		this.calDimension = calDimension;
	}

	public Map<Long, Long> getRelaOrgCostAccountMap() {
		return relaOrgCostAccountMap;
	}

	public void setRelaOrgCostAccountMap(Map<Long, Long> relaOrgCostAccountMap) {
		this.relaOrgCostAccountMap = relaOrgCostAccountMap;
	}

	public boolean isCheckMaterial() {
		return checkMaterial;
	}

	public void setCheckMaterial(boolean checkMaterial) {
		this.checkMaterial = checkMaterial;
	}

	public List<Long> getCalcManuOrgIds() {
		return calcManuOrgIds;
	}

	public void setCalcManuOrgIds(List<Long> calcManuOrgIds) {
		this.calcManuOrgIds = calcManuOrgIds;
	}

	public Long getCheckReportId() {
		return checkReportId;
	}

	public void setCheckReportId(Long checkReportId) {
		this.checkReportId = checkReportId;
	}

	public int getCheckfailCount() {
		return checkfailCount;
	}

	public void setCheckfailCount(int checkfailCount) {
		this.checkfailCount = checkfailCount;
	}

	public int getCheckNoPassCount() {
		return checkNoPassCount;
	}

	public void setCheckNoPassCount(int checkNoPassCount) {
		this.checkNoPassCount = checkNoPassCount;
	}

	public int getCheckRemindCount() {
		return checkRemindCount;
	}

	public void setCheckRemindCount(int checkRemindCount) {
		this.checkRemindCount = checkRemindCount;
	}

	public Integer getMatPricise() {
		return matPricise;
	}

	public void setMatPricise(Integer matPricise) {
		this.matPricise = matPricise;
	}

	/**
	 * These two maps have no access modifier, so code in the same package can read or replace them
	 * directly without the setters; both start null.
	 */
	Map<Long,Long> keyCalOrgIdValCostAccountIdMap = null;

	Map<Long,Long> keyInvOrgIdValCalOrgIdMap = null;

	public Map<Long, Long> getKeyCalOrgIdValCostAccountIdMap() {
		return keyCalOrgIdValCostAccountIdMap;
	}

	public void setKeyCalOrgIdValCostAccountIdMap(Map<Long, Long> keyCalOrgIdValCostAccountIdMap) {
		this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
	}

	public Map<Long, Long> getKeyInvOrgIdValCalOrgIdMap() {
		return keyInvOrgIdValCalOrgIdMap;
	}

	public void setKeyInvOrgIdValCalOrgIdMap(Map<Long, Long> keyInvOrgIdValCalOrgIdMap) {
		this.keyInvOrgIdValCalOrgIdMap = keyInvOrgIdValCalOrgIdMap;
	}

	/**
	 * calcKeys, exKeycols, calcKeycol and calbyCostElement are given explicit defaults of null or
	 * false, the same values Java assigns anyway.
	 */
	private Set<String> calcKeys=null;

	public Set<String> getCalcKeys() {
		return calcKeys;
	}

	public void setCalcKeys(Set<String> calcKeys) {
		this.calcKeys = calcKeys;
	}

	private List<String> exKeycols=null;

	private boolean calcKeycol=false;

	public boolean isCalcKeycol() {
		return calcKeycol;
	}

	public void setCalcKeycol(boolean calcKeycol) {
		this.calcKeycol = calcKeycol;
	}

	public List<String> getExKeycols() {
		return exKeycols;
	}

	public void setExKeycols(List<String> exKeycols) {
		this.exKeycols = exKeycols;
	}

	private boolean calbyCostElement=false;

	public boolean isCalbyCostElement() {
		return calbyCostElement;
	}

	public void setCalbyCostElement(boolean calbyCostElement) {
		this.calbyCostElement = calbyCostElement;
	}
}
