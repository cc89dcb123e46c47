// Stand-in for the SpinKit library's sprite-container drawable (obfuscated name).
package com.github.ybq.android.spinkit.g;

public abstract class e_2 extends g {
}
