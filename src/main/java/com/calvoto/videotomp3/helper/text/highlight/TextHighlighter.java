package com.calvoto.videotomp3.helper.text.highlight;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a text and marks, with the added spans, every place where the filter occurs in it,
 * ignoring case.
 */
public class TextHighlighter {

    /** The spans are applied as they were added. */
    public enum Style {DEFAULT}

    /** The filter is matched as a run of characters anywhere in the text. */
    public enum Mode {CHARACTERS}

    private final List<CharacterStyle> spans = new ArrayList<>();
    private Style style = Style.DEFAULT;
    private Mode mode = Mode.CHARACTERS;

    public TextHighlighter setStyle(Style style) {
        this.style = style;
        return this;
    }

    public TextHighlighter setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public TextHighlighter addSpan(CharacterStyle span) {
        spans.add(span);
        return this;
    }

    public void highlight(TextView view, String text, String filter) {
        if (text == null || TextUtils.isEmpty(filter)) {
            view.setText(text);
            return;
        }
        SpannableString marked = new SpannableString(text);
        for (int i = 0; i + filter.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, filter, 0, filter.length())) {
                for (CharacterStyle span : spans) {
                    marked.setSpan(CharacterStyle.wrap(span), i, i + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i += filter.length() - 1;
            }
        }
        view.setText(marked);
    }
}
