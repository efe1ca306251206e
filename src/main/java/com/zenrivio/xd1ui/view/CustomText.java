/*
 * A TextView that loads its typeface from the app's fonts asset folder. The file is named by the
 * Customfont fontFamily attribute, with a default file when the attribute is null or empty.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivio.xd1ui.ResourceIds;

public class CustomText extends TextView {

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public void applyCustomFont(Context context,
            AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.Customfont);
        String fontName = attributeArray.getString(ResourceIds.Styleable.Customfont_fontFamily);

        // For example, a fontFamily of "x.ttf" loads the asset "fonts/x.ttf".
        if (fontName == null || fontName.equals("")) {
            fontName = "intelclear_rg.ttf";
        }

        // Recycled as soon as the name is read, before any asset access.
        attributeArray.recycle();

        // Outside edit mode only; a font that fails to load leaves the current typeface.
        if (!isInEditMode()) {
            try {
                Typeface customFont = Typeface.createFromAsset(getContext()
                        .getAssets(), "fonts/"+fontName);
                setTypeface(customFont);
            } catch (Exception e) {
                // Font asset could not be loaded; keep the default typeface
            }
        }
    }
}
