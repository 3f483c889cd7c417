// Stand-in for the Tencent ad network's SDK (aid 4): no real ads, not the real SDK or delegate.
// It names the network for the shared stand-in in StandInAdDelegate.
package com.sf.flat.da;

public class DATencentDelegate extends StandInAdDelegate {
    public DATencentDelegate() {
        super(4, "Tencent", "standin-1.0.0", 0xFF1565C0);
    }
}
