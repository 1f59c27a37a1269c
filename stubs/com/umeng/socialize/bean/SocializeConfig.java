// Stand-in for the Umeng social SDK's SocializeConfig (what UMSocialService.getConfig() returns).
// No platform app is ever opened for a result here, so no request code has an SSO handler.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
