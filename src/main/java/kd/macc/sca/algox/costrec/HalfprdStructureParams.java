/*
 * Carries a cost account id, calculation, manufacturing and stOrgId organisation ids, a period id,
 * a price scale and the calcKeycol flag as one plain mutable bean with no validation. The long and
 * int fields read 0 and the flag false until set, so 0 cannot be told apart from an unset id.
 */
package kd.macc.sca.algox.costrec;

public class HalfprdStructureParams {

	private long costAccountId;

	private long calOrgId;

	private long periodId;

	private long manuOrgId;

	private long stOrgId;

	private int priceScale;
	/**
	 * Explicitly false, the same value Java assigns by default; unlike CostRecoveryParams, this
	 * class is not Serializable.
	 */
	private boolean calcKeycol=false;

	public long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getManuOrgId() {
		return manuOrgId;
	}

	public void setManuOrgId(long manuOrgId) {
		this.manuOrgId = manuOrgId;
	}

	public long getStOrgId() {
		return stOrgId;
	}

	public void setStOrgId(long stOrgId) {
		this.stOrgId = stOrgId;
	}

	public int getPriceScale() {
		return priceScale;
	}

	public void setPriceScale(int priceScale) {
		this.priceScale = priceScale;
	}

	public boolean isCalcKeycol() {
		return calcKeycol;
	}

	public void setCalcKeycol(boolean calcKeycol) {
		this.calcKeycol = calcKeycol;
	}
}
