/*
 * Checks, under Robolectric, that ControlUtil.unbindViewReferences strips a view tree of its
 * children, click listeners, drawable callbacks, image drawables and text, and accepts a null
 * root. It also checks that createLinearLayout applies the requested orientation, the given layout
 * params and a transparent background.
 */
package com.admixer;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlUtilTest {
    Context c = RuntimeEnvironment.getApplication();

    @Test
    public void unbindClearsTree() {
        LinearLayout g = new LinearLayout(c);
        Button b = new Button(c);
        b.setOnClickListener(v -> {});
        ColorDrawable bg = new ColorDrawable(Color.RED);
        b.setBackground(bg);
        ImageView i = new ImageView(c);
        i.setImageDrawable(new ColorDrawable(Color.BLUE));
        TextView t = new TextView(c);
        t.setText("x");
        g.addView(b);
        g.addView(i);
        g.addView(t);
        ControlUtil.unbindViewReferences(g);
        // A null root must not throw; it runs after the real unbind, so the assertions below still
        // reflect only the tree call.
        ControlUtil.unbindViewReferences(null);
        assertEquals(0, g.getChildCount());
        assertFalse(b.hasOnClickListeners());
        // A cleared callback shows the background drawable no longer points back at the button.
        assertNull(bg.getCallback());
        assertNull(i.getDrawable());
        assertEquals("", t.getText().toString());
    }

    @Test
    public void linearLayout() {
        LinearLayout.LayoutParams lp = ControlUtil.createWrapLinearLayout();
        LinearLayout h = ControlUtil.createLinearLayout(c, true, lp);
        assertEquals(LinearLayout.HORIZONTAL, h.getOrientation());
        assertSame(lp, h.getLayoutParams());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) h.getBackground()).getColor());
        // false selects vertical orientation; true gives the horizontal layout checked above.
        assertEquals(LinearLayout.VERTICAL, ControlUtil.createLinearLayout(c, false, lp).getOrientation());
    }
}
