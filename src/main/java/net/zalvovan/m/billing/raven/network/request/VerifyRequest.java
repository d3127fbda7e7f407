package net.zalvovan.m.billing.raven.network.request;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * Asks the billing gateway whether the purchases were paid. Sent and answered like RegistRequest,
 * with the application id and the purchases (a JSON array) added to the transaction's fields.
 */
public class VerifyRequest extends RegistRequest
{
	public VerifyRequest(String url, final OnVerifyCallback cb)
	{
		super(url, (cb == null) ? null : new OnRegistCallback() {
			public void onRegist(int nResult, String paramString)
			{
				cb.onVerify(nResult, paramString);
			}
		});
	}

	public void setParameters(TransactionData paramTransactionData, String applicationId, String purchases)
	{
		setParameters(paramTransactionData);
		content.put("applicationId", applicationId);
		content.put("purchases", purchases);
	}
}
