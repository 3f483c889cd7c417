// Stand-in for the KuaiShou ad network's SDK (aid 13): no real ads, not the real SDK or delegate.
// It names the network for the shared stand-in in StandInAdDelegate.
package com.sf.flat.da;

public class DAKuaiShouDelegate extends StandInAdDelegate {
    public DAKuaiShouDelegate() {
        super(13, "KuaiShou", "standin-1.0.0", 0xFF6A1B9A);
    }
}
