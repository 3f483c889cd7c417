// Stand-in for the CSJ ad network's SDK (aid 1): no real ads, not the real SDK or delegate.
// It names the network for the shared stand-in in StandInAdDelegate.
package com.sf.flat.da;

public class DACSJDelegate extends StandInAdDelegate {
    public DACSJDelegate() {
        super(1, "CSJ", "standin-1.0.0", 0xFFD9480F);
    }
}
