/*
 * Holds the outcome of one run of PingUtils.ping: status 0 means the ping succeeded and toString
 * prints the IP, lost count and average RTT; any other status prints a failure line.
 */
package cn.j.guang.library.net;

public class PingResult {
  public int status;
  public String ip;
  public int lostCount;
  public Double avgRtt;
  public String host;
  
  public PingResult(String host) {
    this.host = host;
  }

  @Override
  public String toString() {
    if (status == 0) {
      return host + " " + ip + "  " + lostCount + " lost " + " avg = " + avgRtt;
    } else {
      return "PING " + host + " failed";
    }
  }
}
