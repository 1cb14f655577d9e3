/*
 * Holds the url, target and id read from one banner's JSON file; the target string decides how a
 * tap on the banner is handled.
 */
package com.evsalia.tabook.ui;

public class BannerImage {
    private String mUrl;
    private String mTarget;
    private String mBannerId;
    /**
     * Arguments follow the order of the JSON keys url, target and id.
     */
    public BannerImage(String url, String target, String id) {
        mUrl = url;
        mTarget = target;
        mBannerId = id;
    }
    public String getUrl() {
        return mUrl;
    }
    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }
    public String getTarget() {
        return mTarget;
    }
    public void setTarget(String mTarget) {
        this.mTarget = mTarget;
    }
    public String getId() {
        return mBannerId;
    }
    public void setId(String mBannerId) {
        this.mBannerId = mBannerId;
    }
}
