package app.scroll;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ContentInfoCompat;

/**
 * Inserts received content into a {@link TextView}.
 */
public final class ContentReceiver {
    /**
     * Inserts the clip items of the payload into the {@link TextView}, replacing its current selection.
     *
     * @param view     Text View attached.
     * @param inserted Payload received.
     * @return The payload itself when it comes from the input method, otherwise {@code null}.
     */
    public static ContentInfoCompat receiveContent(
            View view, ContentInfoCompat inserted) {
        if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
            Log.d("ReceiveContent", "onReceive: " + inserted);
        }
        // Payloads from the input method are returned untouched for the caller to handle.
        // Everything else is consumed here.
        if (inserted.getSource() == ContentInfoCompat.SOURCE_INPUT_METHOD) {
            return inserted;
        }
        ClipData clip = inserted.getClip();
        int flags = inserted.getFlags();
        TextView textView = (TextView) view;
        Editable text = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean set = false;
        for (int i = 0; i < clip.getItemCount(); i++) {
            CharSequence replacement;
            // This flag asks for plain text without styling spans.
            if ((flags & ContentInfoCompat.FLAG_CONVERT_TO_PLAIN_TEXT) != 0) {
                replacement = clip.getItemAt(i).coerceToText(context);
                if (replacement instanceof Spanned) {
                    replacement = replacement.toString();
                }
            } else {
                replacement = clip.getItemAt(i).coerceToStyledText(context);
            }
            // Items that yield no text are skipped. The first item that does yield text replaces
            // the selection.
            if (replacement == null) {
                continue;
            }
            if (!set) {
                // A missing selection reports -1, which is mapped to 0, so text is then inserted
                // at the start. Start and end are also put in order in case the selection runs
                // backwards.
                int min = Math.max(0, Selection.getSelectionStart(text));
                int max = Math.max(0, Selection.getSelectionEnd(text));
                int selectionStart = Math.min(max, min);
                int selectionEnd = Math.max(max, min);
                // The cursor is collapsed to the range end, so after the replace it sits behind
                // the inserted text, where later items are appended.
                Selection.setSelection(text, selectionEnd);
                text.replace(selectionStart, selectionEnd, replacement);
                set = true;
            } else {
                // Each further item is added on its own line after the previous one.
                text.insert(Selection.getSelectionEnd(text), "\n");
                text.insert(Selection.getSelectionEnd(text), replacement);
            }
        }
        return null;
    }
}
