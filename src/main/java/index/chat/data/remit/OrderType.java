/*
 * Resolves an order's status, payment flag, transaction code and expiry into one display state
 * with a localized name. The display names are read from Android string resources when the enum
 * first loads, so ResourceCenter must already hold an application context by then. Two lookup
 * tables built in the static block serve unpaid and paid orders, and getFromValue chooses between
 * them and two constants that it picks by rule.
 */
package index.chat.data.remit;

import index.chat.R;
import index.chat.base.ResourceCenter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 單據中文紀錄狀態
 */
public enum OrderType {
	/**
	 * 驗證失敗，重新申請匯款 狀態: 0(失敗) 付款: 否
	 */
	VERIFY_FAIL(
			"0",
			"0",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_verify_fail_name)),
	/**
	 * 待繳費 狀態: 1 付款: 否
	 */
	WAIT_FOR_PAY(
			"1",
			"0",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_wait_for_pay_name)),

	/**
	 * 審核中 狀態: 2
	 */
	WAIT_FOR_VERIFY(
			"2",
			"0",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_verify_progress_name)),

	/**
	 * 待繳費但已過期未付款 狀態: 1 付款: 否
	 */
	WAIT_FOR_PAY_EXPIRE(
			"1",
			"0",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_wait_for_expire_name)),

	/**
	 * 付款成功 狀態: 1 付款: 是 付款結果XX: 1
	 */
	PAY_OK(
			"1",
			"1",
			"1",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_pay_ok_name)),

	/**
	 * 付款後處理中 狀態: 1 付款: 是 付款結果XX: 0
	 */
	PAY_PROCESSING(
			"1",
			"1",
			"0",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_pay_process_name)),

	/**
	 * 付款有問題 狀態: 1 付款: 是 付款結果XX:(其他)
	 */
	PAY_PROBLEM(
			"1",
			"1",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_pay_problem)),

	/**
	 * 付款失敗 狀態: 0(失敗) 付款: 是
	 */
	PAY_FAIL(
			"0",
			"1",
			ResourceCenter.getInstance().getApplicationContext().getResources()
					.getString(R.string.remit_receipt_pay_fail_name));

	/**
	 * The unpaid table is keyed by status: "0" gives VERIFY_FAIL, "1" gives WAIT_FOR_PAY and "2"
	 * gives WAIT_FOR_VERIFY.
	 */
	static Map<String, OrderType> mNoPayMap = new HashMap<String, OrderType>();
	/**
	 * The paid table is keyed by status plus transaction code: "11" gives PAY_OK, "10" gives
	 * PAY_PROCESSING, and "0" gives PAY_FAIL, whose code is empty.
	 */
	static Map<String, OrderType> mPayMap = new HashMap<String, OrderType>();

	static {
		OrderType[] values = OrderType.values();
		for (OrderType item : values) {
			if (item.mPay.equals("0")) {
				// WAIT_FOR_PAY_EXPIRE shares status "1" and would overwrite WAIT_FOR_PAY in the
				// table, so it is left out and is chosen only by the expiry check.
				if (item != WAIT_FOR_PAY_EXPIRE) {
					mNoPayMap.put(item.mStatus, item);
				}
			} else {
				// PAY_PROBLEM is left out because getFromValue returns it directly for any
				// transaction code other than "0" or "1".
				if (item != PAY_PROBLEM) {
					mPayMap.put(item.mStatus + item.mTranCode, item);
				}
			}
		}
	}

	String mStatus;
	String mPay;
	String mTranCode;
	String mShowName;

	OrderType(String status, String pay, String tranCode, String showName) {
		this.mStatus = status;
		this.mPay = pay;
		this.mTranCode = tranCode;
		this.mShowName = showName;
	}

	OrderType(String status, String pay, String showName) {
		this.mStatus = status;
		this.mPay = pay;
		this.mShowName = showName;
		// An empty code makes the paid-table key the status alone, which is how PAY_FAIL is found.
		this.mTranCode = "";
	}

	public String getShowName() {
		return mShowName;
	}

	public static OrderType getNoPayFromValue(String value) {
		return mNoPayMap.get(value);
	}

	public static OrderType getFromValue(String status, String pay,
			String tranCode, Date expireDate) {
		// For example, pay "1", status "1" and code "1" give key "11" and PAY_OK, while code "5"
		// gives PAY_PROBLEM. Pay "1" with status "0" gives PAY_FAIL, other statuses give null, and
		// any pay value other than "1" is treated as unpaid.
		if (pay.equals("1")) {
			if (status.equals("1")) {
				if (tranCode.equals("0") || tranCode.equals("1")) {
					return mPayMap.get(status + tranCode);
				} else {
					return PAY_PROBLEM;
				}
			} else {
				return mPayMap.get(status);
			}
		} else {
			Date now = new Date();
			// An expiry at or before now turns an unpaid order waiting for payment (status "1")
			// into WAIT_FOR_PAY_EXPIRE.
			if (status.equals(WAIT_FOR_PAY.mStatus) && expireDate != null && expireDate.compareTo(now) <= 0) {
				return WAIT_FOR_PAY_EXPIRE;
			} else {
				return mNoPayMap.get(status);
			}
		}
	}
}
