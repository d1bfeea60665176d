/*
 * Read-only mirror of the bid answer for Gson. Data flows from seatbid to each seat's bid list,
 * and each Bid carries its action_type and one Native. A Native holds the assets, the impression
 * trackers and the click Link. Every level can be null when the server leaves a key out, because
 * Gson leaves absent objects and lists null, so a reader must check each step before going deeper.
 */
package cn.j.hers.business.ad.model.ads.acelink;

import java.util.ArrayList;
import java.util.List;

/**
 * OpenRTB style bid answer of the acelink ad server, read with Gson after its "native" key was
 * renamed to "nativeAd".
 */
public class Response {

    private List<SeatBid> seatbid;

    public List<SeatBid> getSeatbid() {
        return seatbid;
    }

    public static class SeatBid {

        private List<Bid> bid;

        public List<Bid> getBid() {
            return bid;
        }

        public static class Bid {
            /** 6 is an app download. */
            private int action_type;
            /**
             * Named nativeAd because native is a Java keyword; the JSON key is renamed to match
             * before parsing.
             */
            private Native nativeAd;

            public int getAction_type() {
                return action_type;
            }

            public Native getNative() {
                return nativeAd;
            }

            /**
             * Gson fills assets, imptrackers and link directly from the keys of the same names.
             */
            public static class Native {
                private ArrayList<Asset> assets;
                private List<String> imptrackers;
                private Link link;

                public ArrayList<Asset> getAssets() {
                    return assets;
                }

                public List<String> getImptrackers() {
                    return imptrackers;
                }

                public Link getLink() {
                    return link;
                }

                /**
                 * An asset normally carries one of title, img or data, and the other two getters
                 * return null. The reader tells the kinds apart by which one is set, not by their
                 * position in the list.
                 */
                public static class Asset {
                    private Title title;
                    private Img img;
                    private Data data;

                    public Title getTitle() {
                        return title;
                    }

                    public Img getImg() {
                        return img;
                    }

                    public Data getData() {
                        return data;
                    }

                    public static class Title {
                        private String text;

                        public String getText() {
                            return text;
                        }
                    }

                    public static class Img {
                        private String url;

                        public String getUrl() {
                            return url;
                        }
                    }

                    public static class Data {
                        private String value;

                        public String getValue() {
                            return value;
                        }
                    }
                }

                /**
                 * clkurl is the page a click opens; clktrackers is the list of addresses reported
                 * on a click, and it is null when absent.
                 */
                public static class Link {
                    private String clkurl;
                    private List<String> clktrackers;

                    public String getClkurl() {
                        return clkurl;
                    }

                    public List<String> getClktrackers() {
                        return clktrackers;
                    }
                }
            }
        }
    }
}
