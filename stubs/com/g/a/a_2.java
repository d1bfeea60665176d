// Stand-in for the RxPermissions library's Permission (short names): a permission's name, whether it is granted (b),
// and whether a rationale should be shown, i.e. it was refused but not for good (c).
package com.g.a;

public class a_2 {
    public final String a;
    public final boolean b;
    public final boolean c;

    public a_2(String name, boolean granted, boolean shouldShowRationale) {
        a = name;
        b = granted;
        c = shouldShowRationale;
    }
}
