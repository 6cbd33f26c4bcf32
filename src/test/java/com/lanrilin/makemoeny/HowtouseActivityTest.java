/*
 * Opens HowtouseActivity through its full lifecycle and checks that it is full screen, that its
 * root content view is a FrameLayout, and that it stays open.
 */
package com.lanrilin.makemoeny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowtouseActivityTest {

    @Test
    public void opensFullScreenOnItsLayout() {
        HowtouseActivity howtouse = Robolectric.setupActivity(HowtouseActivity.class);

        int flags = howtouse.getWindow().getAttributes().flags;
        // Masks the fullscreen bit so that other window flags do not matter.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup content = howtouse.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertFalse(howtouse.isFinishing());
    }
}
