/*
 * Download parameters plus an optional attachment name.
 */
package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

public class DownloadRequestParam extends BaseDownloadRequestParam {

    /**
     * Left null by the four-argument constructor. Only the five-argument form or the setter fills
     * it.
     */
    private String attName; 
    
    public DownloadRequestParam(Bucket bucketInfo, String key, Long expires, String token){
    	super(bucketInfo,key,expires,token);
    }
    
    public DownloadRequestParam(Bucket bucketInfo, String key,String attName, Long expires, String token){
    	super(bucketInfo,key,expires,token);
    	this.attName = attName;
    }

    public String getAttName() {
        return attName;
    }

    public void setAttName(String attName) {
        this.attName = attName;
    }

}
