// Stand-in for the Mintegral SDK object (no network). In the app MAX's mediation starts it, so the
// stand-in reports itself already started (COMPLETED).
package com.mbridge.msdk;

public class MBridgeSDK {
    public enum PLUGIN_LOAD_STATUS { COMPLETED }

    public PLUGIN_LOAD_STATUS getStatus() {
        return PLUGIN_LOAD_STATUS.COMPLETED;
    }
}
