/*
 * Posts one body string to a URL on a NetworkThread and only logs whether the call succeeded,
 * including the content in the log line. send passes whatever content map setParameters last
 * built, so setParameters belongs before send.
 */
package net.zalvovan.m.billing.raven.network.request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.refer.IAP;

public class NmsLogRequest {

	private final static String TAG = "NMSLOG";
	
	private Map<String,String> content;
	
	private String url;
	
	public NmsLogRequest(String url) {
		this.url = url;
	}

	public boolean send(ThreadPoolExecutor threadPoolExecutor) {
		// 결과는 로그로만 남김
		NetworkCallback networkCallback = new NetworkCallback() {
			
			@Override
			public void onReceive(int nResponseCode, String strResponse) {
				
				// Transport code 0 with a non-null body counts as success; any other combination
				// is logged as a failure.
				if(nResponseCode == 0 && strResponse != null) {
					IAP.logIAP(TAG, "nmslog send success : " + content.toString());
				} else {
					IAP.logIAP(TAG, "nmslog send fail : " + content.toString());
				}		
			}
		};
		
		new NetworkThread(new NetworkEnvironment(url, "POST"), threadPoolExecutor, networkCallback).start(content);

		// Always true, because the outcome arrives later and only reaches the log.
		return true;
	}
	
	public void setParameters(String body) {
		content = new HashMap<String, String>();
		content.put("body", body);
	}

	
	
}
