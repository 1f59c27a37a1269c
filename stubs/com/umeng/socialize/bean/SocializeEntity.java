// Stand-in for the Umeng social SDK's SocializeEntity: what one share carried (its text, title,
// target URL and image), handed to the share listener's onComplete.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class SocializeEntity {
    private final String shareContent;
    private final String shareTitle;
    private final String targetUrl;
    private final UMImage shareMedia;

    public SocializeEntity(String shareContent, String shareTitle, String targetUrl, UMImage shareMedia) {
        this.shareContent = shareContent;
        this.shareTitle = shareTitle;
        this.targetUrl = targetUrl;
        this.shareMedia = shareMedia;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public UMImage getShareMedia() {
        return shareMedia;
    }
}
