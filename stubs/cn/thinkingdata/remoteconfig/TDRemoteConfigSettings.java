// Stand-in for ThinkingData's TDRemoteConfigSettings (cn.thinkingdata.remoteconfig): carries the mode.
package cn.thinkingdata.remoteconfig;

public class TDRemoteConfigSettings {
    public enum TDRemoteConfigMode { NORMAL }

    public TDRemoteConfigMode mode = TDRemoteConfigMode.NORMAL;
}
