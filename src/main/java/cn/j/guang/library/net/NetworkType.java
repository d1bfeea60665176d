/*
 * Enumerates connection kinds, each with a numeric code and a lowercase label; toString returns
 * the label, so a constant prints as "wifi" or "4g".
 */
package cn.j.guang.library.net;

/**
 * Kind of the active connection. code: 0 none or unknown, 1 wifi, 2/3/4 the mobile generation.
 */
public enum NetworkType {
    NET_NO(0, "none"),
    NET_WIFI(1, "wifi"),
    NET_2G(2, "2g"),
    NET_3G(3, "3g"),
    NET_4G(4, "4g"),
    /**
     * Shares code 0 with NET_NO, so getCode or getType alone cannot tell the two apart; compare
     * the constants instead.
     */
    NET_UNKNOWN(0, "unknown");

    private final int code;
    private final String value;

    NetworkType(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return code;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
