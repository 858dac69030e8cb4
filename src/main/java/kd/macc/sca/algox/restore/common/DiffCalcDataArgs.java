/*
 * Carries the serializable inputs for one difference-calculation run. These include organisation,
 * cost account, current and previous period, date range, currency, and amount and price precision.
 * They also include check and report ids, a debug column filter, factory and retry switches, and
 * material and cost-object filters. Apart from isSpecifyMatCalc and getLogUniqueKey, every member
 * is a plain getter or setter over one field. isSpecifyMatCalc tells whether specific material ids
 * were supplied, and getLogUniqueKey turns the calc report id into a string key.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

public class DiffCalcDataArgs implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private int checkWay;
  
  private Long orgId;

  private Long costaccountId;

  private Long periodId;
  
  private Long prePeriodId;

  private Date startDate;

  private Date endDate;

  private Long currencyId;

  private int amtPrecision;

  private int pricePrecision;

  private String status;

  private boolean validitycheck;

  /**
   * Defaults to true, so getDomatcoll reports true unless it is set to false.
   */
  private boolean domatcoll = true;

  private boolean parallel;

  private Long checkResultId;

  private Long checkReportId;

  private Long calcReportId;

  private Long taskRecordId;

  /**
   * Starts as an empty list, with initial capacity 10, so getCheckItemList returns a non-null list
   * until the setter replaces it.
   */
  private List<Long> checkItemList = new ArrayList<>(10);

  private String debugColName;

  private String debugColValue;
  
  private String appNum;
  
  /**
   * Defaults to a fixed id that setDefElementId can replace; defSubElementId below works the same
   * way.
   */
  private Long defElementId = Long.valueOf(773126985240072192L);
  
  private Long defSubElementId= Long.valueOf(773175233367685120L);
  
  /**
   * Package-private and null until setManuorgToCosttypeMap is called, so readers must allow for a
   * missing map.
   */
  Map<Long, Long> manuorgToCosttypeMap = null;
  
  private boolean enableFactory=false;
  
  /**
   * A primitive long, so an unset task entry reads as 0 rather than null.
   */
  private long taskEntryId = 0L;
  
  //指定成本对象（指定存储的物料编码）
  private Set<String> specifyMatIds;
  
  //差异未分摊的单元id集合,用于套算差异的过滤
  private Set<Long> unAllocDiffCostobjectIds = Sets.newHashSet();
  
  private boolean retryMode = false;
  
  /**
   * Defaults to 0 and is independent of retryMode, so the two are set separately.
   */
  private int retryLevel = 0;
  
  
  public boolean isSpecifyMatCalc() {
      // specifyMatIds has no initial value and stays null until setSpecifyMatIds runs. The result
      // is the negation of CadEmptyUtils.isEmpty applied to that set.
      if(!CadEmptyUtils.isEmpty(specifyMatIds)) {
          return true;
      }
      return false;
  }
  
  public long getTaskEntryId()
  {
    return this.taskEntryId;
  }
  
  public void setTaskEntryId(long taskEntryId)
  {
    this.taskEntryId = taskEntryId;
  }
  
  public int getCheckWay()
  {
    return this.checkWay;
  }
  
  public void setCheckWay(int checkWay)
  {
    this.checkWay = checkWay;
  }

  public Long getOrgId()
  {
    return this.orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getCostaccountId()
  {
    return this.costaccountId;
  }

  public void setCostaccountId(Long costaccountId)
  {
    this.costaccountId = costaccountId;
  }

  public Long getPeriodId()
  {
    return this.periodId;
  }

  public void setPeriodId(Long periodId)
  {
    this.periodId = periodId;
  }
    
  public Long getPrePeriodId() {
      return prePeriodId;
  }

  public void setPrePeriodId(Long prePeriodId) {
      this.prePeriodId = prePeriodId;
  }

  public Date getStartDate()
  {
    return this.startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Date getEndDate()
  {
    return this.endDate;
  }

  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  public Long getCurrencyId()
  {
    return this.currencyId;
  }

  public void setCurrencyId(Long currencyId)
  {
    this.currencyId = currencyId;
  }

  public int getAmtPrecision()
  {
    return this.amtPrecision;
  }

  public void setAmtPrecision(int amtPrecision)
  {
    this.amtPrecision = amtPrecision;
  }

  public int getPricePrecision()
  {
    return this.pricePrecision;
  }

  public void setPricePrecision(int pricePrecision)
  {
    this.pricePrecision = pricePrecision;
  }

  public String getStatus()
  {
    return this.status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public boolean getValiditycheck()
  {
    return this.validitycheck;
  }

  public void setValiditycheck(boolean validitycheck)
  {
    this.validitycheck = validitycheck;
  }

  public boolean getDomatcoll()
  {
    return this.domatcoll;
  }

  public void setDomatcoll(boolean domatcoll)
  {
    this.domatcoll = domatcoll;
  }

  public boolean getParallel()
  {
    return this.parallel;
  }

  public void setParallel(boolean parallel)
  {
    this.parallel = parallel;
  }

  public Long getCheckResultId()
  {
    return this.checkResultId;
  }

  public void setCheckResultId(Long checkResultId)
  {
    this.checkResultId = checkResultId;
  }

  public Long getCalcReportId()
  {
    return this.calcReportId;
  }

  public void setCalcReportId(Long calcReportId)
  {
    this.calcReportId = calcReportId;
  }

  public Long getTaskRecordId()
  {
    return this.taskRecordId;
  }

  public void setTaskRecordId(Long taskRecordId)
  {
    this.taskRecordId = taskRecordId;
  }

  public String getDebugColName()
  {
    return this.debugColName;
  }

  public void setDebugColName(String debugColName)
  {
    this.debugColName = debugColName;
  }

  public String getDebugColValue()
  {
    return this.debugColValue;
  }

  public void setDebugColValue(String debugColValue)
  {
    this.debugColValue = debugColValue;
  }

  public Long getCheckReportId()
  {
    return this.checkReportId;
  }

  public void setCheckReportId(Long checkReportId)
  {
    this.checkReportId = checkReportId;
  }

  public List<Long> getCheckItemList()
  {
    return this.checkItemList;
  }

  public void setCheckItemList(List<Long> checkItemList)
  {
    this.checkItemList = checkItemList;
  }

  public String getAppNum()
  {
    return this.appNum;
  }

  public void setAppNum(String appNum)
  {
    this.appNum = appNum;
  }

  public String getLogUniqueKey()
  {
    // With a calc report id of 1001 this returns "1001". When no id is set it returns a single
    // space, so the result is never null.
    if (getCalcReportId() != null) {
      return String.valueOf(getCalcReportId().longValue());
    }
    return " ";
  }

  public Long getDefElementId()
  {
    return this.defElementId;
  }

  public void setDefElementId(Long defElementId)
  {
    this.defElementId = defElementId;
  }
  
  public Long getDefSubElementId() {
      return defSubElementId;
  }
  
  public void setDefSubElementId(Long defSubElementId)
  {
    this.defSubElementId = defSubElementId;
  }
  
  public boolean isEnableFactory()
  {
    return this.enableFactory;
  }

  public void setEnableFactory(boolean enableFactory)
  {
    this.enableFactory = enableFactory;
  }
  
  public Map<Long, Long> getManuorgToCosttypeMap() {
      return manuorgToCosttypeMap;
  }

  public void setManuorgToCosttypeMap(Map<Long, Long> manuorgToCosttypeMap) {
      this.manuorgToCosttypeMap = manuorgToCosttypeMap;
  }
  
  /**
   * Returns the caller's set as stored, or null if it was never set.
   */
  public Set<String> getSpecifyMatIds() {
      return specifyMatIds;
  }

  public void setSpecifyMatIds(Set<String> specifyMatIds) {
      this.specifyMatIds = specifyMatIds;
  }

  public Set<Long> getUnAllocDiffCostobjectIds() {
      // Starts as an empty HashSet from Sets.newHashSet, so it is non-null until the setter is
      // given something else.
      return unAllocDiffCostobjectIds;
  }

  public void setUnAllocDiffCostobjectIds(Set<Long> unAllocDiffCostobjectIds) {
      this.unAllocDiffCostobjectIds = unAllocDiffCostobjectIds;
  }

public boolean isRetryMode() {
	return retryMode;
}

public void setRetryMode(boolean retryMode) {
	this.retryMode = retryMode;
}

public int getRetryLevel() {
	return retryLevel;
}

/**
 * Stores any int as given; no range is enforced here.
 */
public void setRetryLevel(int retryLevel) {
	this.retryLevel = retryLevel;
}
  
  
}
