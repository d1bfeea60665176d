/*
 * Parses textual IPv4 and IPv6 addresses into byte arrays in network order and returns null for
 * any malformed input. parseIpv4 also accepts the shorthand forms with one, two or three dotted
 * parts. parseIpv6 expands a single "::", ignores a zone suffix after "%", and passes a trailing
 * dotted IPv4 part to parseIpv4. An IPv4-mapped result (::ffff:a.b.c.d) comes back as 4 bytes
 * instead of 16. isValidIpv6 is true for every string parseIpv6 accepts, mapped forms included.
 */
package cn.j.guang.library.net;

public class IpUtils {
    public static byte[] parseIpv4(String addr) {
        // addr must not be null; the empty string gives null.
        if(addr.length() == 0) {
            return null;
        } else {
            byte[] bytes = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};
            // The limit -1 keeps trailing empty parts, so "1.2." splits into 3 parts, and the
            // empty one fails parseInt, which gives null.
            String[] elements = addr.split("\\.", -1);

            try {
                long val;
                long final_val;
                int i;
                switch (elements.length) {
                    // A single number is the whole 32-bit address; for example, "16909060" is
                    // 0x01020304 and gives 1.2.3.4.
                    case 1:
                        val = Long.parseLong(elements[0]);
                        if(val >= 0L && val <= 4294967295L) {
                            bytes[0] = (byte) ((int)val >> 24 & 255);
                            bytes[1] = (byte) ((int) (val & 16777215L) >> 16 & 255);
                            bytes[2] = (byte) ((int) (val & 65535L) >> 8 & 255);
                            bytes[3] = (byte) ((int)val & 255);
                            break;
                        }else{
                            return null;
                        }
                    // First octet, then a 24-bit value for the remaining three bytes; for example,
                    // "10.65537" (65537 = 0x010001) gives 10.1.0.1.
                    case 2: // 1.2
                        val = (long)Integer.parseInt(elements[0]);
                        if(val >= 0L && val <= 255L) {
                            bytes[0] = (byte) ((int)val & 255);
                            long all_val = (long)Integer.parseInt(elements[1]);
                            if(all_val < 0L || all_val > 16777215L) {
                                return null;
                            }
                            bytes[1] = (byte) ((int)all_val >> 16 & 255);
                            bytes[2] = (byte) ((int) (all_val & 65535L) >> 8 & 255);
                            bytes[3] = (byte) ((int)all_val & 255);
                            break;
                        }else{
                            return null;
                        }
                    // Two octets, then a 16-bit value for the last two bytes; for example,
                    // "192.168.257" gives 192.168.1.1.
                    case 3: // 1.2.3
                        for(i = 0; i < 2; ++i) {
                            final_val = (long)Integer.parseInt(elements[i]);
                            if(final_val < 0L || final_val > 255L) {
                                return null;
                            }
                            bytes[i] = (byte) ((int)final_val & 255);
                        }

                        final_val = (long)Integer.parseInt(elements[2]);
                        if(final_val >= 0L && final_val <= 65535L) {
                            bytes[2] = (byte) ((int)final_val >> 8 & 255);
                            bytes[3] = (byte) ((int)final_val & 255);
                        } else {
                            return null;
                        }
                    break;
                    case 4: // 1.1.1.1
                        for(i = 0; i < 4; ++i) {
                            final_val = (long)Integer.parseInt(elements[i]);
                            if(final_val < 0L || final_val > 255L) {
                                return null;
                            }
                            bytes[i] = (byte) ((int)final_val & 255);
                        }
                        break;
                    // Five or more parts are rejected.
                    default:
                        return null;
                }

                return bytes;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static byte[] parseIpv6(String addr) {
        // "::" is the shortest string that can pass.
        if(addr.length() < 2) {
            return null;
        }
        char[] text = addr.toCharArray();
        byte[] bytes = new byte[16];
        int start = 0;
        int end = text.length;
        // A "%" as the last character is rejected; any other zone suffix is cut off and ignored.
        int i = addr.indexOf("%");
        if(i == end-1){
            return null;
        }
        if(i != -1){
            end = i;
        }

        // 以 "::" 开头时从第二个冒号开始解析，以便记录压缩位置
        if(text[start] == 58) {
            // 58 is ':'; a leading single colon is invalid, and start = 1 makes the loop read the
            // second colon as the start of a compression.
            if(text[1] != 58) {
                return null;
            }

            start = 1;
        }

        // index is the next byte to write, first_compressed is the byte offset where "::"
        // appeared, and tokenStart marks the start of the current group, which is needed to cut
        // out an embedded IPv4 part.
        int pos = start;
        int tokenStart = start;
        int value = 0;
        boolean digit_seen = false;
        int index = 0;
        int first_compressed = -1;
        while(pos < end) {
            char ch = text[pos++];
            int val = Character.digit(ch, 16);
            if(val != -1) {
                // Each hex digit shifts the group by 4 bits; a group above 0xffff, such as
                // "10000", is rejected, while leading zeros such as "0001" still pass.
                value = value << 4 | val;
                if(value > '\uffff') {
                    return null;
                }
                digit_seen = true;
            } else if(ch == 58) {
                // A colon with no digits since the last one marks "::"; a second "::" in the same
                // address is rejected.
                if(!digit_seen) {
                    if(first_compressed != -1) {
                        return null;
                    }

                    tokenStart = pos;
                    first_compressed = index;
                    value = 0;
                    digit_seen = false;
                } else {
                    // A group followed by a colon at the very end, as in "1::2:", is rejected.
                    if(pos == end) {
                        return null;
                    }

                    if(index + 2 > 16) {
                        return null;
                    }

                    bytes[index++] = (byte)(value >> 8 & 255);
                    bytes[index++] = (byte)(value & 255);
                    tokenStart = pos;
                    value = 0;
                    digit_seen = false;
                }
            } else {
                // 46 is '.'; any other non-hex character, or fewer than 4 free bytes, is rejected.
                if(ch != 46 || index + 4 > 16) {
                    return null;
                }

                // 末尾嵌入的 IPv4 地址
                String ipv4 = addr.substring(tokenStart, end);
                int j = 0;
                int count = 0;

                while(true) {
                    // Counts the dots in the tail; exactly 3 are required, so the IPv4 shorthand
                    // forms that parseIpv4 would accept are refused here.
                    j = ipv4.indexOf(46, j);
                    if(j == -1) {
                        break;
                    }

                    ++count;
                    ++j;
                }

                if(count != 3) {
                    return null;
                }

                byte[] octets = parseIpv4(ipv4);
                if(octets == null) {
                    return null;
                }

                for(int k = 0; k < 4; ++k) {
                    bytes[index++] = octets[k];
                }

                digit_seen = false;
                // Leaves the loop, since the substring up to end has already been consumed as
                // IPv4.
                break;
            }
        }

        // Writes the last group, which has no trailing colon.
        if(digit_seen) {
            if(index + 2 > 16) {
                return null;
            }

            bytes[index++] = (byte)(value >> 8 & 255);
            bytes[index++] = (byte)(value & 255);
        }

        // 展开 "::" 所压缩的零
        if(first_compressed != -1) {
            // Moves the bytes written after "::" to the end and zeroes the gap, copying from the
            // back so the overlap is safe. For example, "1::2" ends the loop with index 4 and
            // first_compressed 2, so bytes 2 and 3 move to 14 and 15, giving 0001:0:...:0:0002.
            int tailLength = index - first_compressed;
            // A "::" in an address that already has 8 groups stands for nothing and is rejected.
            if(index == 16) {
                return null;
            }

            for(i = 1; i <= tailLength; ++i) {
                bytes[16 - i] = bytes[first_compressed + tailLength - i];
                bytes[first_compressed + tailLength - i] = 0;
            }

            index = 16;
        }

        // Without "::", exactly 8 groups (16 bytes) are required.
        if(index != 16) {
            return null;
        } else {
            // Callers therefore receive either 4 or 16 bytes.
            byte[] mapped = ipv4FromMapped(bytes);
            return mapped != null?mapped:bytes;
        }
    }

    public static boolean isValidIpv6(String ip) {
        return parseIpv6(ip) != null;
    }

    public static byte[] ipv4FromMapped(byte[] ipv6) {
        if(!isIpv4Mapped(ipv6)) {
            return null;
        } else {
            byte[] ipv4 = new byte[4];
            System.arraycopy(ipv6, 12, ipv4, 0, 4);
            return ipv4;
        }
    }

    private static boolean isIpv4Mapped(byte[] ipv6) {
        // Arrays shorter than 16 bytes, such as a 4-byte IPv4 result, are never treated as mapped.
        if(ipv6.length < 16) {
            return false;
        } else {
            // The first 10 bytes must be zero and bytes 10 and 11 must be 0xff (-1 as a signed
            // byte).
            return ipv6[0] == 0 && ipv6[1] == 0 && ipv6[2] == 0 && ipv6[3] == 0 && ipv6[4] == 0 && ipv6[5] == 0 && ipv6[6] == 0 && ipv6[7] == 0 && ipv6[8] == 0 && ipv6[9] == 0 && ipv6[10] == -1 && ipv6[11] == -1;
        }
    }
}
