/*
 * Stand-in for the ad SDK's banner sizes, which no registry reached here serves.
 */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
