// Stand-in for the Mintegral id object passed to its listeners (no members are read).
package com.mbridge.msdk.out;

public class MBridgeIds {
}
