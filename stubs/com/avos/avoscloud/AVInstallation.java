// Stand-in for the AVOS Cloud SDK's AVInstallation: this device's row of the "_Installation"
// class, with a random installationId and the push channels it subscribed to.
package com.avos.avoscloud;

public class AVInstallation extends AVObject {

    AVInstallation() {
        super("_Installation");
    }

    // One per process state (AVOSCloud.initialize starts a new one); stored once it is saved.
    public static AVInstallation getCurrentInstallation() {
        synchronized (AVOSCloud.LOCK) {
            if (AVOSCloud.currentInstallation == null) {
                AVInstallation installation = new AVInstallation();
                installation.put("installationId", AVOSCloud.randomHex(32));
                AVOSCloud.currentInstallation = installation;
            }
            return AVOSCloud.currentInstallation;
        }
    }

    public static AVQuery<AVInstallation> getQuery() {
        return new AVQuery<AVInstallation>("_Installation");
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
