/*
 * Static text helpers: taking the name part of a path, turning regex matches in a TextView's text
 * into clickable LinkSpans, a recursive emptiness test, and a UUID without hyphens.
 */
package com.quadario.common.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {


    /**
     * 从路径获取文件名称
     */
    public static String getFileName(String path){
        try {
            // lastIndexOf gives -1 when there is no slash, so the whole string comes back, while
            // "a/b/c.png" gives "c.png". A null path throws inside the try and yields null.
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Set a hyperlink object to a TextView at a predefined pattern.
     */
    public static void linkify(TextView textView, String text, String patternText, View.OnClickListener listener) {

        textView.setClickable(true);
        textView.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod routes touches to the spans so their onClick runs, and the
        // transparent highlight hides the press colour.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern = Pattern.compile(patternText);
        Matcher matcher = pattern.matcher(spannableString);
        // Every match gets its own LinkSpan, and all of them share the same listener.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spannableString.setSpan(new LinkSpan(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
    }

    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return value == null || ((String) value).length() == 0;
        }
        else if (value instanceof Object[]) {
            Object[] os = (Object[]) value;
            for (int i = 0; i < os.length; i++) {
                if (!isEmpty(os[i])) {
                    return false;
                }
            }
            return true;
        }
        // Any other value is empty only when it is null.
        return value == null;
    }


    public static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        // Drops the four hyphens of the 36-character form at indexes 8, 13, 18 and 23, leaving 32
        // hex characters.
        return uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) +
                uuid.substring(19, 23) + uuid.substring(24);
    }
}
