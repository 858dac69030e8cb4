/*
 * Checks whether actual unit prices drift within a period. It reads detail-level balance rows for
 * the cost account and period, from cal_bal or cal_balance depending on a remote flag, and sums
 * them per calculation range and material. From the sums it derives an inbound price (opening plus
 * receipts, divided by their quantity), an issue price and an ending price. Materials whose issue
 * or ending price differs from the inbound price by more than 0.1 are reported, with at most one
 * message per calculation range number. The messages are joined into one string, each ending with
 * 。, and an empty string means none were found.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;

public class ActualPriceCheckHelper {
	
	public static String checkByDiffAlloc(CalcDataArgs args) {
		// The remote flag picks the balance model: true reads cal_bal with its own field names,
		// false reads cal_balance.
		boolean isNewPeriodBal = (Boolean)DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService", "isNewPeriodBal", null);
		
		//期初日期包含当期
        DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(args.getPeriod(), "bd_period");
        // The period is encoded as year*100 + number, e.g. periodyear 1234 and periodnumber 7 give
        // 123407, which is compared with the period and endperiod columns below.
        int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
        QFilter filter = new QFilter("costaccount", "=", args.getCostAccount());
        // A balance row applies from its period up to but not including endperiod, so these bounds
        // pick the row in force for the target period, whether it starts in this period or carries
        // over from an earlier one.
        filter.and("period", "<=", periodNum);
        filter.and("endperiod", ">", periodNum);
        filter.and("accounttype", "=", "D");//明细级
        DataSet balSet = null;
        if(isNewPeriodBal) {
        	balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_bal", getNewBalSelectFields(periodNum), new QFilter[]{filter}, null);        	
        }else {
        	balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_balance", getBalSelectFields(periodNum), new QFilter[]{filter}, null);
        }
        // Summing per these six columns merges all detail rows that share a calculation range and
        // material.
        GroupbyDataSet groupbyDataSet = balSet.groupBy(new String[]{"calrangeid","calrangenum","calrangename","materialid","materialnum","materialname"});

        groupbyDataSet.sum("periodbeginqty");
        groupbyDataSet.sum("periodbeginamount");

        groupbyDataSet.sum("periodinqty");
        groupbyDataSet.sum("periodinamount");

        groupbyDataSet.sum("periodoutqty");
        groupbyDataSet.sum("periodoutamount");

        groupbyDataSet.sum("periodendqty");
        groupbyDataSet.sum("periodendamount");

        // Each price falls back to 0 when its quantity is zero, which avoids dividing by zero;
        // e.g. opening 10 units worth 100 plus receipts of 10 units worth 120 give inprice 11.
        balSet = groupbyDataSet.finish().select("calrangeid","calrangenum","calrangename","materialid","materialnum","materialname",
        		"case when periodbeginqty + periodinqty != 0 then (periodbeginamount + periodinamount)/(periodbeginqty + periodinqty) else 0 end as inprice",
        		"case when periodoutqty != 0 then periodoutamount/periodoutqty else 0 end as outprice",
        		"case when periodendqty != 0 then periodendamount/periodendqty else 0 end as endprice"
        );
        // Groups with no inbound price, or with neither an issue price nor an ending price, are
        // dropped because there is nothing to compare.
        balSet = balSet.filter(" inprice <> 0 and (outprice <> 0 or endprice <> 0)");

        // A difference is 0 when its own price is 0, so a missing issue or ending price never
        // counts as a gap.
        balSet = balSet.select("calrangeid","calrangenum","calrangename","materialid","materialnum","materialname",
        		"case when outprice <> 0 then inprice - outprice else 0 end as outPriceDiff",
        		"case when endprice <> 0 then inprice - endprice else 0 end as endPriceDiff"
        );
        // Only differences larger than 0.1 in either direction pass; e.g. inprice 11 and outprice
        // 10.95 give 0.05, which is dropped unless the ending difference is outside the band.
        balSet = balSet.filter(" outPriceDiff > 0.1 or endPriceDiff > 0.1 or outPriceDiff < -0.1 or endPriceDiff < -0.1");
        
        StringBuilder alterSb = new StringBuilder();
        Map<String,StringBuilder> messages = new HashMap<String,StringBuilder>(16);
        // The finally block closes the data set even if building a message throws.
        try {
        for (Row row : balSet) {
            // diffPrice takes the difference with the larger absolute value, with ties going to
            // the ending difference, rounded half-up to args.getAmtprecision() digits; e.g. 0.125
            // at 2 digits gives 0.13.
            BigDecimal diffPrice = BigDecimal.ZERO;
            // 取绝对值较大的价格差异
            if(row.getBigDecimal("outPriceDiff").abs().compareTo(row.getBigDecimal("endPriceDiff").abs()) > 0) {
                diffPrice = row.getBigDecimal("outPriceDiff").setScale(args.getAmtprecision(), RoundingMode.HALF_UP);
            }else {
                diffPrice = row.getBigDecimal("endPriceDiff").setScale(args.getAmtprecision(), RoundingMode.HALF_UP);
            }
            
            String calrangenum = row.getString("calrangenum");
            String calrangename = row.getString("calrangename");
            String materialnum = row.getString("materialnum");
            String materialname = row.getString("materialname");
	            
            // Only the first qualifying material seen for a calculation range number is reported,
            // and later materials in the same range are skipped, so which material shows depends
            // on data set order.
            if(!messages.containsKey(calrangenum)) {
                StringBuilder message = new StringBuilder();
                message.append(String.format(
                		ResManager.loadKDString("核算范围【%1$s/%2$s】—>物料:【%3$s/%4$s】价格差异：%5$s", "ActualPriceCheckHelper_3",
                                "macc-sca-algox", new Object[0]),
                		calrangenum,calrangename,materialnum,materialname,diffPrice));
                messages.put(calrangenum,message);
            }
        }
        } finally {
            balSet.close();
        }
        
        // HashMap iteration order is unspecified, so the order of the range messages in the result
        // is not fixed.
        for(Map.Entry<String,StringBuilder> message: messages.entrySet()) {
        	alterSb = alterSb.append(message.getValue()).append("。");
        }

		return alterSb.toString();
	}
	
	/**
	 * Legacy balance mapping. A row that starts in the target period supplies its own opening and
	 * in/out columns. A row carried over from an earlier period uses its ending figures as the
	 * opening and 0 for in and out. Amounts are always standard cost plus cost difference.
	 */
	private static String getBalSelectFields(int periodNum) {
        String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,"
        		+ "case when period = "+periodNum+" then periodbeginqty else periodendqty  end as periodbeginqty,"
        		+ "case when period = "+periodNum+" then beginstandardcost + periodbegincostdiff else periodendstandardcost + periodendcostdiff end as periodbeginamount,"
        		+ "case when period = "+periodNum+" then periodinqty else 0 end as periodinqty,"
        		+ "case when period = "+periodNum+" then periodinstandardcost + periodincostdiff else 0 end as periodinamount,"
        		+ "case when period = "+periodNum+" then periodissueqty else 0 end as periodoutqty,"
        		+ "case when period = "+periodNum+" then periodissuestandardcost + periodissuecostdiff else 0 end as periodoutamount,"
        		+ "periodendqty as periodendqty,"
        		+ "periodendstandardcost + periodendcostdiff as periodendamount";
		return select;
    }
	
	private static String getNewBalSelectFields(int periodNum) {
        String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,"
        		+ "case when period = "+periodNum+" then baseqty else baseqty_bal  end as periodbeginqty,"
        		+ "case when period = "+periodNum+" then standardcost + costdiff else standardcost_bal + costdiff_bal end as periodbeginamount,"
        		+ "case when period = "+periodNum+" then baseqty_in else 0 end as periodinqty,"
        		+ "case when period = "+periodNum+" then standardcost_in + costdiff_in else 0 end as periodinamount,"
        		+ "case when period = "+periodNum+" then baseqty_out else 0 end as periodoutqty,"
        		+ "case when period = "+periodNum+" then standardcost_out + costdiff_out else 0 end as periodoutamount,"
        		+ "baseqty_bal as periodendqty,"
        		+ "standardcost_bal + costdiff_bal as periodendamount";
		return select;
    }
}
