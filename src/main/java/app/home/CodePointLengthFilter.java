/*
 * Input filter that caps an edit field at maxLength Unicode code points rather than UTF-16 chars,
 * so a surrogate pair counts once and is never split.
 */
package app.home;

import android.text.InputFilter;
import android.text.Spanned;

public final class CodePointLengthFilter implements InputFilter {
    public final int maxLength;

    public CodePointLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    // Limits the text to maxLength code points, cutting the inserted text to what still fits.
    @Override
    public final CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int destStart,
            int destEnd
    ) {
        int before = Character.codePointCount(dest, 0, destStart);
        int after = Character.codePointCount(dest, destEnd, dest.length());
        // The code points that stay outside the replaced range are before and after; remaining is
        // the room left for the insertion and may be negative.
        int remaining = this.maxLength - before - after;
        int inserted = Character.codePointCount(source, start, end);
        CharSequence result;
        if (inserted <= remaining) {
            // Returning null tells the framework to accept the source unchanged.
            result = null;
        } else if (remaining > 0) {
            // Example: with maxLength 10, 8 kept code points and 4 inserted, remaining is 2 and
            // only the first 2 inserted code points are kept.
            result = source.subSequence(start, Character.offsetByCodePoints(source, start, remaining));
        } else {
            result = "";
        }

        return result;
    }
}
