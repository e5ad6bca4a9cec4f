/*
 * Builds a signed download URL by appending the expiry as parameter "e" and the signature as
 * parameter "token".
 */
package com.pingan.iobs.sdk.auth;

public class GetPolicy {
	
    public int expires;

    public String makeRequest(String baseUrl, Mac mac) throws AuthException {
        // An expiry of 0 means the default of 900 seconds; for example, at 1000000 seconds epoch
        // the URL gets e=1000900.
        if (this.expires == 0) {
            this.expires = 900;
        }
        int deadline = (int) (System.currentTimeMillis() / 1000 + this.expires);
        if (baseUrl.contains("?")) {
            baseUrl += "&e=";
        } else {
            baseUrl += "?e=";
        }
        baseUrl += "" + deadline;
        String tokenUrl = baseUrl.replace("https://", "http://");//签名使用http的url，兼容https、http
        String downloadToken = DigestAuth.signBySdk(mac, tokenUrl.getBytes());
        return baseUrl += "&token=" + downloadToken;
    }
}
