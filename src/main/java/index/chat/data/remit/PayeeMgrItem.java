/*
 * Holds one saved payee with its transfer type, bank details and payment target, and supplies its
 * name as the display text for StringListAdapter. Instances come either from the full constructor
 * or from the empty one, which leaves every field at its default value.
 */
package index.chat.data.remit;

import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;

import java.io.Serializable;

public class PayeeMgrItem implements Serializable, StringListAdapter.IStringAdapter {

	public PayeeMgrItem() {

	}

	public PayeeMgrItem(int dbId, TransType transType, String name,
			String birthday, String bankName, String bankAccount, String pinId,
			String pinTel, MoneyTarget moneyTarget, PayeeType payeeType) {
		this.dbId = dbId;
		this.transType = transType;
		this.name = name;
		this.birthday = birthday;
		this.bankName = bankName;
		this.bankAccount = bankAccount;
		this.pinId = pinId;
		this.pinTel = pinTel;
		this.moneyTarget = moneyTarget;
		this.payeeType = payeeType;
	}

	public int dbId;
	public TransType transType;
	//收款人
	public String name;
	//受款人生日
	public String birthday;
	//銀行名稱
	public String bankName;
	//銀行帳號
	public String bankAccount;
	
	public String pinId;
	public String pinTel;
	
	/**
	 * 付款
	 */
	public MoneyTarget moneyTarget;   

	//收款人類別
	public PayeeType payeeType; 
	
	/**
	 * A null name is returned as is, with no fallback text built.
	 */
	@Override
	public String getShowString() {
		return name;
	}
}
