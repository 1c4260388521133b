/*
 * Builds its layout in code: a vertical LinearLayout with a 48 dp square icon above a centred
 * title. The whole cell has 8 dp padding and uses the theme's selectableItemBackground as touch
 * feedback.
 */
package com.calvoto.videotomp3.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoto.videotomp3.helper.CommonUtils;

/**
 * One cell of an options grid: an icon over a title, tapped as a whole.
 */
public class OptionItemView extends LinearLayout {

    private final ImageView icon;
    private final TextView title;

    public OptionItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Making the whole cell clickable lets it take taps and show its pressed background.
        setClickable(true);
        int padding = CommonUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        TypedValue ripple = new TypedValue();
        // With resolveRefs true, resourceId holds the theme's drawable, which becomes the
        // background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        setBackgroundResource(ripple.resourceId);

        int size = CommonUtils.dpToPx(context, 48);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(size, size));
        title = new TextView(context);
        // Centres text lines within the title view; the layout's horizontal gravity centres the
        // view itself.
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
