// Stand-in for the Umeng social SDK's SocializeEntity: what one share carried (its text and image),
// handed to the share listener's onComplete.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class SocializeEntity {
    private final String shareContent;
    private final UMImage shareMedia;

    public SocializeEntity(String shareContent, UMImage shareMedia) {
        this.shareContent = shareContent;
        this.shareMedia = shareMedia;
    }

    public String getShareContent() {
        return shareContent;
    }

    public UMImage getShareMedia() {
        return shareMedia;
    }
}
