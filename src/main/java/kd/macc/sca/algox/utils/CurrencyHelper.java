package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currency of a cost account (through its calc policy) and the amount and price precision of a currency.
 */
public final class CurrencyHelper {

    /** Precision used when the currency is not found. */
    private static final int DEFAULT_SCALE = 2;

    private CurrencyHelper() {
    }

    /**
     * The currency of the cost account's calc policy, or null when the account or its policy has none.
     */
    public static Long getCurrencyByCostAccountId(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        if (account == null || account.getLong("calpolicy") == 0L) {
            return null;
        }
        DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[] {new QFilter("id", "=", account.getLong("calpolicy"))});
        if (policy == null || policy.getLong("currency") == 0L) {
            return null;
        }
        return policy.getLong("currency");
    }

    /**
     * The currency (bd_currency) with its amtprecision and priceprecision, or null when not found.
     */
    public static DynamicObject getCurrency(Long currencyId) {
        if (currencyId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_currency", "id,number,amtprecision,priceprecision",
                new QFilter[] {new QFilter("id", "=", currencyId)});
    }

    /** The amount precision of the currency (2 when it is not found). */
    public static int getAmtSacleByCurrencyId(Long currencyId) {
        DynamicObject currency = getCurrency(currencyId);
        return currency == null ? DEFAULT_SCALE : currency.getInt("amtprecision");
    }

    /** The price precision of the currency (2 when it is not found). */
    public static int getPriceSacleByCurrencyId(Long currencyId) {
        DynamicObject currency = getCurrency(currencyId);
        return currency == null ? DEFAULT_SCALE : currency.getInt("priceprecision");
    }
}
