// Stand-in for the Baidu native ad SDK: why a native ad request failed.
package com.baidu.b.a;

public enum d_2 {
    NO_AD,
    NETWORK_ERROR
}
