// Stand-in for com.amazon.device.ads.AdTargetingOptions (old Amazon Mobile Ads SDK): the targeting
// options for an ad request; the code only uses the default, empty options.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
