/*
 * Runs the system ping binary with 10 echo requests, waits for it to exit, and extracts the
 * resolved IP, the lost packet count and the average round trip time from its text output with
 * regular expressions. A nonzero exit status returns status 1 with the other fields left unset.
 */
package cn.j.guang.library.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtils {
  public static PingResult ping(String ip) throws Exception {
    PingResult pingResult = new PingResult(ip);
    // 以参数数组调用，目标地址只作为单个参数传入
    Process process = Runtime.getRuntime().exec(new String[] {"/system/bin/ping", "-c", "10", ip});
    // Blocks until ping exits, which takes the time needed for all 10 requests.
    int status = process.waitFor();
    if (status != 0) {
      pingResult.status = 1;
      return pingResult;
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    StringBuilder buf = new StringBuilder();
    String str;
    while ((str = reader.readLine()) != null) {
      buf.append(str + "\r\n");
    }
    str = buf.toString();
    pingResult.ip = parseIp(str);
    pingResult.lostCount = parseLostCount(str);
    pingResult.avgRtt = parseAvgRtt(str);

    return pingResult;
  }

  private static String parseIp(String text) {
    Pattern pattern = Pattern.compile("PING[^\\)]*\\(([^\\)]*)\\)");
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return "";
    }
  }

  private static int parseLostCount(String text) {
    // For example, "10 packets transmitted, 8 received" gives 10 - 8 = 2.
    Pattern pattern = Pattern.compile("(\\d+) packets transmitted, (\\d+) received");
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      int send = 0;
      int receive = 0;
      try {
        send = Integer.parseInt(matcher.group(1));
        receive = Integer.parseInt(matcher.group(2));
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return 0;
      }

      return send - receive;
    } else {
      return 0;
    }
  }

  private static Double parseAvgRtt(String text) {
    // '.' does not match line breaks, so the match stays on one line; "rtt min/avg/max/mdev =
    // 1.1/2.2/3.3/0.4 ms" gives 2.2.
    Pattern pattern = Pattern.compile("rtt min/avg/max/mdev = .+/(.+)/.+/.+ ms");
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      try {
        return Double.parseDouble(matcher.group(1));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }

    // A missing or unparsable RTT yields 0.0, the same as a measured zero.
    return 0.0;
  }
}
