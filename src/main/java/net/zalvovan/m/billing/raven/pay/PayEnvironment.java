/*
 * Holds the server domain, API version, front URL and closable flag for a payment session, and
 * builds the versioned regist and verify endpoints from the domain and version. Builder starts
 * from defaults. When no domain was set, it reads one from the app's manifest metadata and falls
 * back to a dev or production gateway depending on the zone.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

public class PayEnvironment
	implements Serializable
{
    static final long serialVersionUID = 800119L;
    private String proxyDomain;
    private String frontUrl;
    private int proxyVersion;
    private boolean isClosable;
    
    public PayEnvironment(String strProxy, int nVerCode, String strFrontUrl, boolean bIsClosable)
    {
        this.proxyDomain = strProxy;
        this.frontUrl = strFrontUrl;
        this.proxyVersion = nVerCode;
        this.isClosable = bIsClosable;
    }

    public String getFrontUrl()
    {
        return this.frontUrl;
    }

    public String getProxyDomain()
    {
        return this.proxyDomain;
    }

    /**
     * For example, domain D with version 1 yields D/v1/regist; getProxyVerifyUrl follows the same
     * pattern ending in verify.
     */
    public String getProxyRegistUrl()
    {
        return this.proxyDomain + "/" + "v" + this.proxyVersion + "/" + "regist";
    }

    public String getProxyVerifyUrl()
    {
        return this.proxyDomain + "/" + "v" + this.proxyVersion + "/" + "verify";
    }

    public boolean isClosable()
    {
        return this.isClosable;
    }
    
    public static class Builder{
    
	    private String DEFAULT_PROXY_DOMAIN = "";
	    private String DEFAULT_FRONT_URL = "http://front.billing.example";
	    private int DEFAULT_PROXY_VERSION = 1;
	    private boolean DEFAULT_IS_CLOSABLE = false;
	    
	    public PayEnvironment build(Context context)
	    {
	    	// Lookup runs only when the domain is still empty; the resolved value is stored back
	    	// in the builder, so later build calls reuse it without reading metadata again.
	    	if (Utility.isEmpty(DEFAULT_PROXY_DOMAIN)) {
		    	String strProxy = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
		    	if (Utility.isEmpty(strProxy)) {
		        	// The metadata value wins when present; the zone check only picks the fallback
		        	// domain.
		        	if (Utility.isDevZone()) {
		        		strProxy = "https://dev-gateway.billing.example";
		        	}else{
		        		strProxy = "https://gateway.billing.example";
		        	}
		    	}
		        DEFAULT_PROXY_DOMAIN = strProxy;        
	    	}
	        
	        return new PayEnvironment(DEFAULT_PROXY_DOMAIN, DEFAULT_PROXY_VERSION, DEFAULT_FRONT_URL, DEFAULT_IS_CLOSABLE);
	    }
	    
	    public Builder setClosable(boolean closable)
	    {
	        this.DEFAULT_IS_CLOSABLE = closable;
	        return this;
	    }
	    
	    public Builder setFrontUrl(String frontUrl)
	    {
	        this.DEFAULT_FRONT_URL = frontUrl;
	        return this;
	    }
	    
	    public Builder setProxyDomain(String proxyDomain)
	    {
	        this.DEFAULT_PROXY_DOMAIN = proxyDomain;
	        return this;
	    }
	    
	    /**
	     * Same as setVersion; both set the number placed after v in the endpoint paths.
	     */
	    public Builder setProxyVersion(int verCode){
	    	return setVersion(verCode);
	    }

	    public Builder setVersion(int verCode){
	        this.DEFAULT_PROXY_VERSION = verCode;
	        return this;
	    }
	}
}
