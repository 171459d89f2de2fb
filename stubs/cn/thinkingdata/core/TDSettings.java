// Stand-in for ThinkingData's TDSettings (cn.thinkingdata.core): the app id and server address TDApp starts with.
package cn.thinkingdata.core;

public class TDSettings {
    public String appId;
    public String serverUrl;

    @Override
    public String toString() {
        return "TDSettings{appId=" + appId + ", serverUrl=" + serverUrl + "}";
    }
}
