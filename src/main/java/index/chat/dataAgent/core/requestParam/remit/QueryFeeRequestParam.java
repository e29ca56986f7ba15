/*
 * Bundles the transfer type, amount and bank name that a fee lookup needs; the constructor copies
 * them unchecked.
 */
package index.chat.dataAgent.core.requestParam.remit;

import index.chat.data.remit.TransType;

public class QueryFeeRequestParam {
    public TransType transType;
    public int amount;
    public String bankName;

    public QueryFeeRequestParam(TransType transType, int amount,String bankName) {
        this.transType = transType;
        this.amount = amount;
        this.bankName = bankName;
    }
}
