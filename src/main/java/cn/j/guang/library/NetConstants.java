/*
 * Network constants: mobile carriers, each with an internal code and a mobile network code (mnc),
 * and network types with integer codes, where -1 means no network and 0 an unknown type.
 */
package cn.j.guang.library;

/**
 * 类NetConstants作用：网络常量
 *
 */
public interface NetConstants {
  public enum Carrier {
    /**
     * UNKONWN and YIDONG carry the same mnc 46000, so the mnc alone does not tell them apart.
     */
    UNKONWN(0, 46000), YIDONG(1, 46000), LIANTONG(2, 46001), DIANXIN(3, 46003);
    private final int code;
    private final int mnc;

    Carrier(int code, int mnc) {
      this.code = code;
      this.mnc = mnc;
    }

    public int getCode() {
      return code;
    }
    
    public int getMnc() {
      return mnc;
    }
  }

  public enum NetworkType {
    NET_NO(-1), NET_UNKNOWN(0), NET_WIFI(1), NET_2G(2), NET_3G(3), NET_4G(4);
    private final int code;

    NetworkType(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
     
  }
}
