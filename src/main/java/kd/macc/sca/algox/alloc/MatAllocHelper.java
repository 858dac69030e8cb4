/*
 * Allocates shared material bills by cost driver quantities. doAlloc first loads the bills, then
 * builds two lookups for all of them at once: driver quantities per cost object, keyed by
 * org@period@costcenter@costdriver, and the amount precision of each currency. It then rebuilds
 * each bill's entries from those quantities in allocByDriverQty. Only after that does
 * fillEntryElement stamp elements onto the new entries, and the bills are saved before their
 * change records are written. Bills with no driver quantity are left out of every later step.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.ElementHelper;

/**
 * 材料分配单按成本动因分配：把公共耗用的材料分配单（sca_matalloc）按成本动因在本期各成本对象上的动因量
 * （sca_costdriverdata，已审核）分配到成本中心的成本对象上，并标记为已分配。
 */
public class MatAllocHelper {

    /**
     * Only the skipped-bill message is logged.
     */
    private static final Log logger = LogFactory.getLog(MatAllocHelper.class);

    /**
     * All members are static, so the class is never instantiated.
     */
    private MatAllocHelper() {
    }

    /**
     * Allocates the given bills over the cost objects of the cost driver quantities booked for the bill's
     * org, period, cost center and cost driver: one entry per cost object with its share of useqty and
     * useamount (the last entry takes the rounding rest) at the bill's unit price. Allocated bills get
     * allocStatus, the allocator and the date, and their cost objects a change record. A bill whose cost
     * driver has no quantity there stays as it is.
     */
    public static void doAlloc(Set<Long> billIds, String allocStatus) {
        // A null or empty id set returns before any query, so nothing is loaded, saved or
        // recorded.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // The bills are loaded as full objects rather than queried, because their entries and
        // status are changed and saved back; entryentity must be among the fields for
        // allocByDriverQty to clear and refill it.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sca_matalloc",
                "id,billno,org,costcenter,period,currency,costdriver,material,useqty,useamount,allocstatus,alloctor,allocatedate,entryentity",
                new QFilter("id", QCP.in, billIds).toArray());
        // Both lookups are built once for the whole batch, so each costs one query however many
        // bills are given.
        Map<String, Map<Long, BigDecimal>> driverQtyMap = getDriverQtyMap(bills);
        Map<Long, Integer> amtPrecisionMap = getAmtPrecisionMap(bills);

        List<DynamicObject> allocBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // The key must be built exactly as getDriverKey builds it for the driver rows.
            // Otherwise, no quantities match and every bill is skipped.
            Map<Long, BigDecimal> costObjectQtys = driverQtyMap.get(getDriverKey(bill.getLong("org"),
                    bill.getLong("period"), bill.getLong("costcenter"), bill.getLong("costdriver")));
            BigDecimal totalDriverQty = BigDecimal.ZERO;
            if (costObjectQtys != null) {
                for (BigDecimal qty : costObjectQtys.values()) {
                    totalDriverQty = totalDriverQty.add(qty);
                }
            }
            // Covers both a key with no rows and quantities that cancel out, such as 5 and -5.
            // Either way, the division by totalDriverQty is never reached and the bill stays
            // unsaved.
            if (totalDriverQty.signum() == 0) {
                logger.info("材料分配单按成本动因分配：{}的成本动因没有动因量，不分配", bill.getString("billno"));
                continue;
            }
            // The precision is null when the bill's currency has no bd_currency row;
            // allocByDriverQty then keeps useamount's own scale.
            allocByDriverQty(bill, costObjectQtys, totalDriverQty, amtPrecisionMap.get(bill.getLong("currency")));
            bill.set("allocstatus", allocStatus);
            bill.set("alloctor", RequestContext.get().getCurrUserId());
            bill.set("allocatedate", new Date());
            allocBills.add(bill);
        }
        // With no bill allocated, neither the save nor the change records run.
        if (allocBills.isEmpty()) {
            return;
        }
        // This must follow allocByDriverQty, because it writes onto the entries just created, and
        // it must precede the save so the elements are stored with them.
        fillEntryElement(allocBills);
        SaveServiceHelper.save(allocBills.toArray(new DynamicObject[0]));
        // Change records are written only for bills that have already been saved.
        CostChangeRecHelper.wrapRecs(allocBills);
    }

    /** Amounts are rounded to the amount precision of the bill's currency, else kept at useamount's scale. */
    private static void allocByDriverQty(DynamicObject bill, Map<Long, BigDecimal> costObjectQtys,
            BigDecimal totalDriverQty, Integer amtPrecision) {
        BigDecimal useQty = bill.getBigDecimal("useqty");
        BigDecimal useAmount = bill.getBigDecimal("useamount");
        // A negative scale is clamped to 0; for example, 1E+2 has scale -2 and becomes scale 0.
        int amtScale = amtPrecision != null ? amtPrecision : Math.max(useAmount.scale(), 0);
        // A zero useqty gives price zero instead of dividing by zero. Otherwise, for example,
        // 100.00 over 3 gives 33.3333333333.
        BigDecimal price = useQty.signum() == 0 ? BigDecimal.ZERO
                : useAmount.divide(useQty, 10, RoundingMode.HALF_UP);

        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        // Earlier entries are dropped, so allocating a bill again replaces its split rather than
        // adding to it.
        entryentity.clear();
        BigDecimal restQty = useQty;
        BigDecimal restAmount = useAmount;
        int index = 0;
        // The entries follow the LinkedHashMap order in which the driver rows were read, and that
        // order decides which cost object takes the rest.
        for (Map.Entry<Long, BigDecimal> costObjectQty : costObjectQtys.entrySet()) {
            index++;
            BigDecimal qty = restQty;
            BigDecimal amount = restAmount;
            // For example, useqty 10, useamount 100.00, driver quantities A=1 and B=2 (total 3),
            // scale 2: A gets 3.3333333333 and 33.33, then B gets the rest, 6.6666666667 and
            // 66.67, so the entries always sum to the bill.
            if (index < costObjectQtys.size()) {
                qty = useQty.multiply(costObjectQty.getValue()).divide(totalDriverQty, 10, RoundingMode.HALF_UP);
                amount = useAmount.multiply(costObjectQty.getValue()).divide(totalDriverQty, amtScale,
                        RoundingMode.HALF_UP);
                restQty = restQty.subtract(qty);
                restAmount = restAmount.subtract(amount);
            }
            DynamicObject entry = entryentity.addNew();
            // The field name costobejctentry is written as the entity spells it.
            entry.set("costobejctentry", costObjectQty.getKey());
            entry.set("qty", qty);
            entry.set("price", price);
            entry.set("amount", amount);
        }
    }

    /** org@period@costcenter@costdriver to the driver quantity of each cost object, in booking order. */
    private static Map<String, Map<Long, BigDecimal>> getDriverQtyMap(DynamicObject[] bills) {
        // The sets remove repeated ids, so each id appears once in the IN lists.
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> costDriverIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org"));
            periodIds.add(bill.getLong("period"));
            costDriverIds.add(bill.getLong("costdriver"));
        }
        // The filter matches any combination of the listed orgs, periods and drivers, and not the
        // cost center. Rows for combinations no bill has fall under keys that no bill looks up.
        QFilter filter = new QFilter("org", QCP.in, orgIds);
        filter.and("period", QCP.in, periodIds);
        filter.and("costdriver", QCP.in, costDriverIds);
        // Only driver data whose billstatus is C contributes quantities.
        filter.and("billstatus", QCP.equals, "C");
        // The query yields one row per entry line, with the header fields repeated on each.
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_costdriverdata",
                "org,period,costcenter,costdriver,entryentity.costobject costobject,entryentity.qty qty",
                filter.toArray());
        Map<String, Map<Long, BigDecimal>> driverQtyMap = new HashMap<>(16);
        for (DynamicObject row : rows) {
            long costObjectId = row.getLong("costobject");
            // A row without a cost object cannot become an entry, so it is skipped.
            if (costObjectId == 0L) {
                continue;
            }
            String key = getDriverKey(row.getLong("org"), row.getLong("period"), row.getLong("costcenter"),
                    row.getLong("costdriver"));
            // Repeated cost objects under one key are summed, for example 2 and 3 into 5, keeping
            // the position where they were first seen.
            driverQtyMap.computeIfAbsent(key, k -> new LinkedHashMap<>())
                    .merge(costObjectId, row.getBigDecimal("qty"), BigDecimal::add);
        }
        return driverQtyMap;
    }

    /** Currency id to its amount precision (bd_currency). */
    private static Map<Long, Integer> getAmtPrecisionMap(DynamicObject[] bills) {
        Set<Long> currencyIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            currencyIds.add(bill.getLong("currency"));
        }
        Map<Long, Integer> amtPrecisionMap = new HashMap<>(4);
        // A currency with no bd_currency row gets no key, and the caller then falls back to
        // useamount's scale.
        for (DynamicObject row : QueryServiceHelper.query("bd_currency", "id,amtprecision",
                new QFilter("id", QCP.in, currencyIds).toArray())) {
            amtPrecisionMap.put(row.getLong("id"), row.getInt("amtprecision"));
        }
        return amtPrecisionMap;
    }

    /**
     * For example, org 1, period 2, cost center 3 and driver 4 give "1@2@3@4".
     */
    private static String getDriverKey(long orgId, long periodId, long costCenterId, long costDriverId) {
        return orgId + "@" + periodId + "@" + costCenterId + "@" + costDriverId;
    }

    /** The material's default element and sub-element on every new entry, as the direct allocation has them. */
    private static void fillEntryElement(List<DynamicObject> allocBills) {
        // Materials are grouped by org, so getDefSubEles is called once per org rather than once
        // per bill.
        Map<Long, Set<Long>> orgMaterialIds = new HashMap<>(16);
        for (DynamicObject bill : allocBills) {
            orgMaterialIds.computeIfAbsent(bill.getLong("org"), k -> new HashSet<>()).add(bill.getLong("material"));
        }
        Map<Long, Map<Long, Long[]>> orgSubEles = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialIds.entrySet()) {
            orgSubEles.put(entry.getKey(), ElementHelper.getDefSubEles(entry.getKey(), entry.getValue()));
        }
        for (DynamicObject bill : allocBills) {
            // The org lookup always finds a map, because every allocated bill's org was added
            // above. A material with no default leaves its entries without elements.
            Long[] subEle = orgSubEles.get(bill.getLong("org")).get(bill.getLong("material"));
            if (subEle == null) {
                continue;
            }
            // The element belongs to the bill's material, so every entry of the bill gets the same
            // pair: index 0 holds the element and index 1 the sub-element.
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                row.set("elemententry", subEle[0]);
                row.set("subelemententry", subEle[1]);
            }
        }
    }
}
