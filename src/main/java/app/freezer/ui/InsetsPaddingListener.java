/*
 * Pads a view by its base padding plus the system-bar insets at top and bottom, keeps left and
 * right at their base values, and returns the insets unconsumed.
 */
package app.freezer.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    /**
     * The base values are kept separately so that each inset dispatch recomputes from them instead
     * of adding onto padding already applied. For example, a base top of 16 with a 24-pixel bar
     * always gives 40.
     */
    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(paddingLeft,
                paddingTop + bars.top,
                paddingRight,
                paddingBottom + bars.bottom);
        return insets;
    }
}
