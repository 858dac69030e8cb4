/*
 * Loads the material price difference bills of one org and cost account that still have amounts to
 * transfer in, along with the entry fields needed to transfer them.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 材料价差单工具
 */
public final class PriceDiffHelper {

    /**
     * 材料价差单
     */
    private static final String PRICE_DIFF_BILL = "sca_pricediffbill";

    private PriceDiffHelper() {
    }

    /**
     * 取组织、成本账簿下尚未全部转入的价差单（有分录的转入状态不为"2"全部转入）；以前期间部分转入的单据也在内。
     * 按期间、单据编号排序，早的单据先转入。
     */
    public static DynamicObject[] getPriceDiffBills(CalcDataArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and(new QFilter("costaccount", "=", args.getCostAcctId()));
        // Intostatus "2" means fully transferred, so entries with that status are left out.
        filter.and(new QFilter("entryentity.intostatus", "!=", "2"));
        String selectFields = "org,costaccount,period,entryentity.material,entryentity.version,entryentity.auxpty,"
            + "entryentity.element,entryentity.subelement,entryentity.adjustamt,entryentity.intoamount,"
            + "entryentity.lastintoamt,entryentity.intostatus,entryentity.lastperiod";
        // Ordering by the period's begin date and then by bill number hands the earliest bills
        // over first.
        return BusinessDataServiceHelper.load(PRICE_DIFF_BILL, selectFields, filter.toArray(), "period.begindate,billno");
    }
}
