package app.freezer.ui;

import android.view.View;

import a0.d_2;
import i0.a2_2;
import i0.t_2;

/**
 * Applies the base padding plus the top and bottom insets. The base values are final, so repeated
 * inset passes never stack padding.
 */
public final class InsetsPaddingListener implements t_2 {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    @Override
    public final a2_2 j(View view, a2_2 insets) {
        // 7 = system bar insets
        d_2 bars = insets.a.f(7);
        view.setPadding(paddingLeft,
                paddingTop + bars.b,
                paddingRight,
                paddingBottom + bars.d);
        // The insets are returned as received.
        return insets;
    }
}
