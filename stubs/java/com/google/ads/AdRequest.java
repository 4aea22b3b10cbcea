// Stand-in for the ad SDK's request: nothing is requested.
package com.google.ads;

public class AdRequest {
}
