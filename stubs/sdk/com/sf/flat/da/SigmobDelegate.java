// Stand-in for the Sigmob ad network's SDK (aid 12): no real ads, not the real SDK or delegate.
// It names the network for the shared stand-in in StandInAdDelegate.
package com.sf.flat.da;

public class SigmobDelegate extends StandInAdDelegate {
    public SigmobDelegate() {
        super(12, "Sigmob", "standin-1.0.0", 0xFF2E7D32);
    }
}
