/*
 * Renders each placeholder banner from PlaceholderAdapter into a bitmap and tests its pixels.
 * Native graphics mode makes drawables really draw, so the fill, the rounded corner and the shadow
 * margin can be told apart by color and alpha.
 */
package games.my.mrgs.showcase.internal.data;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import games.my.mrgs.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceholderAdapterTest {
    @Test public void showsThreeRoundedShadowedBanners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaceholderAdapter());
        activity.setContentView(list);
        // 1 << 30 is MeasureSpec.EXACTLY, so the list is measured at exactly 1080 x 1920 and all
        // three rows are laid out.
        list.measure(1080 | 1 << 30, 1920 | 1 << 30);
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getChildCount());
        // Pixels are sampled relative to the shadow radius s: (s, s) near the top-left corner, and
        // (w / 2, s / 2) in the band above the middle of the top edge.
        int s = activity.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
        for (int i = 0; i < 3; i++) {
            Drawable d = ((ImageView) list.getChildAt(i)).getDrawable();
            int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(b));
            assertEquals(0xFF78909C, b.getPixel(w / 2, h / 2)); // the banner
            assertNotEquals(0xFF78909C, b.getPixel(s, s));      // its corner is cut round
            assertTrue(b.getPixel(w / 2, s / 2) >>> 24 > 0);   // a shadow lies outside it
        }
    }
}
