package index.chat.activity.remit.money.data;

import index.chat.data.remit.TransType;
import index.chat.data.voucher.Voucher;

import java.io.Serializable;

/**
 * The amounts chosen on the money transfer screen, passed on (Serializable) through the payee,
 * payer and signature screens of a transfer.
 */
public class MoneyInfo implements Serializable {

    /**
     * Travels inside Intents as Serializable, so Voucher and TransType must be serializable too.
     */
    public TransType transType;
    /** NTD to send. */
    public int amount;
    /**
     * Added to amount in the total: amount + fee - (point + voucher price).
     */
    public int fee;
    /** NTD to IDR rate of the last rate query. */
    public int rate;
    /** Points used as a discount. */
    public int point;
    /** The chosen voucher, Voucher.NONE_VOUCHER (price 0) when none. */
    public Voucher voucher;
    /** The converted amount in IDR, shown as the total transfer. */
    public int referenceER;

    /**
     * The last argument is stored as referenceER.
     */
    public MoneyInfo(TransType transType, int amount, int fee, int rate, int point, Voucher voucher, int indoAmount) {
        this.transType = transType;
        this.amount = amount;
        this.fee = fee;
        this.rate = rate;
        this.point = point;
        this.voucher = voucher;
        this.referenceER = indoAmount;
    }
}
