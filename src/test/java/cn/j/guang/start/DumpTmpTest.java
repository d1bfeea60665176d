package cn.j.guang.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import cn.j.guang.AppTestBase;
import cn.jalrevik.guang.ui.activity.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DumpTmpTest extends AppTestBase {
    @Test
    public void dump() {
        MainActivity a = launch(MainActivity.class, null);
        waitFor(() -> false, 2000);
        TabWidget w = a.findViewById(android.R.id.tabs);
        for (int i = 1; i < 5; i++) {
            try {
                w.getChildTabViewAt(i).performClick();
                waitFor(() -> false, 2000);
                System.out.println("=== TAB " + i + " " + texts(a.getWindow().getDecorView()));
                screenshot(a.getWindow().getDecorView(), "tmp-tab" + i);
            } catch (Throwable e) { e.printStackTrace(System.out); }
        }
    }
}
