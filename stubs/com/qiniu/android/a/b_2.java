// Stand-in for the Qiniu upload SDK: a storage region (the stand-in reaches no region: uploads go to the address in their token).
package com.qiniu.android.a;

public class b_2 {
    /** The default region. */
    public static final b_2 a = new b_2("z0");

    private final String name;

    b_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
