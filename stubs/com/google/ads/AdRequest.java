/* Stand-in for the old AdMob SDK's AdRequest (not served here). */
package com.google.ads;

public class AdRequest {
}
