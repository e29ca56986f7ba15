package index.chat.activity.remit.money.data;

import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;

import java.io.Serializable;

/**
 * The money of a transfer plus its payee, as entered on the bank-to-bank or the smart pin payee
 * screen; passed on (Serializable) to the payer, disclaimer and author letter screens.
 */
public class PayeeMoneyInfo implements Serializable {

    /**
     * Serialized along with this object, so every later screen reads the same amounts.
     */
    public MoneyInfo moneyInfo;
    public String payeeName;
    /** "" when not given. */
    public String payeeBirthday;
    /** Bank to bank only. */
    public String bankName;
    /**
     * Bank to bank only, like bankName. The smart pin form leaves both null.
     */
    public String bankAccount;
    /** Smart pin only: the payee's phone and ID (KTP) numbers. */
    public String recTel;
    public String recId;
    public MoneySource moneySource;
    public MoneyTarget moneyTarget;
    public PayeeType payeeType;
    /** True for a smart pin (cash pick-up) payee, false for bank to bank. */
    public boolean isPin;

    /**
     * Bank to bank.
     */
    public PayeeMoneyInfo(MoneyInfo moneyInfo, String payeeName, String payeeBirthday, String bankName,
                          String bankAccount, MoneySource moneySource, MoneyTarget moneyTarget, PayeeType payeeType) {
        // recTel and recId are left null in this form.
        this.moneyInfo = moneyInfo;
        this.payeeName = payeeName;
        this.payeeBirthday = payeeBirthday;
        this.bankName = bankName;
        this.bankAccount = bankAccount;
        this.moneySource = moneySource;
        this.moneyTarget = moneyTarget;
        this.payeeType = payeeType;
        // Always false for this form.
        this.isPin = false;
    }

    /**
     * Smart pin; the last argument tells this form from the bank-to-bank one, whose other
     * parameter types are the same.
     */
    public PayeeMoneyInfo(MoneyInfo moneyInfo, String payeeName, String payeeBirthday, String recTel, String recId,
                          MoneySource moneySource, MoneyTarget moneyTarget, PayeeType payeeType, boolean isPin) {
        // bankName and bankAccount are left null in this form. The author letter passes them on to
        // the order as they are.
        this.moneyInfo = moneyInfo;
        this.payeeName = payeeName;
        this.payeeBirthday = payeeBirthday;
        this.recTel = recTel;
        this.recId = recId;
        this.moneySource = moneySource;
        this.moneyTarget = moneyTarget;
        this.payeeType = payeeType;
        // Taken as passed; this form does not force it to true.
        this.isPin = isPin;
    }
}
