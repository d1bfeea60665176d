// Stand-in for the video transcoder library's output format presets (short names).
package e.a.a.b;

public class d_2 {
    /** The 720p preset. */
    public static d_2 a() {
        // An empty object with no output settings.
        return new d_2();
    }
}
