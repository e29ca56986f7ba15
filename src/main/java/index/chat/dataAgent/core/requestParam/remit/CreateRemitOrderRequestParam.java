/*
 * Holds the inputs for creating a remittance order as public, mutable fields that the single
 * constructor copies straight from its arguments without checks. Money amounts, fees, points and
 * voucher values are ints while both exchange rates are doubles, so any unit or rounding rule
 * belongs to whoever builds or reads the object.
 */
package index.chat.dataAgent.core.requestParam.remit;

import android.graphics.Bitmap;

import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.data.remit.TransType;

public class CreateRemitOrderRequestParam {

    public TransType transType;
    public  String	payeeName;
    public  String	  bankName;
    public  int	serivceFee;
    public int	discountFee;
    public  int	amount;
    public  int totalAmount;
    public double exchangeRate;
    public double referenceER;
    /**
     * Holds a reference to the caller's signature Bitmap; the constructor stores that same object,
     * not a copy.
     */
    public Bitmap signImage;
    public String	bankAccount;
    public String recId;
    public String recTel;
    public int point;
    public MoneySource moneySource;
    public MoneyTarget moneyTarget;
    public PayeeType payeeType;
    public int voucherId;
    public int voucherValue;
    public String payeeBirthday;

    /**
     * Argument order differs from field order: bankAccount comes after referenceER and before
     * signImage, so callers pass the account string before the Bitmap.
     */
    public CreateRemitOrderRequestParam(TransType transType, String payeeName, String bankName,
                                        int serivceFee, int discountFee, int amount,
                                        int totalAmount, double exchangeRate, double referenceER,
                                        String bankAccount, Bitmap signImage, String recId,
                                        String recTel, int point, MoneySource moneySource,
                                        MoneyTarget moneyTarget, PayeeType payeeType, int voucherId,
                                        int voucherValue, String payeeBirthday) {
        this.transType = transType;
        this.payeeName = payeeName;
        this.bankName = bankName;
        this.serivceFee = serivceFee;
        this.discountFee = discountFee;
        this.amount = amount;
        this.totalAmount = totalAmount;
        this.exchangeRate = exchangeRate;
        this.referenceER = referenceER;
        this.signImage = signImage;
        this.bankAccount = bankAccount;
        this.recId = recId;
        this.recTel = recTel;
        this.point = point;
        this.moneySource = moneySource;
        this.moneyTarget = moneyTarget;
        this.payeeType = payeeType;
        this.voucherId = voucherId;
        this.voucherValue = voucherValue;
        this.payeeBirthday = payeeBirthday;
    }
}
