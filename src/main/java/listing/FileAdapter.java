/*
 * Feeds a list of FileListItem to an AdapterView, one TextView per row, building a new view or
 * reusing a recycled one. The list arrives through setItems, which refreshes the view. Every
 * getView call restyles the row in full, so a recycled row carries nothing over from its earlier
 * item.
 */
package listing;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The file browser's rows: each row is a TextView with the item's icon at its left, in the
 * browser's text size and font colour. The item id is the row position.
 */
public class FileAdapter extends BaseAdapter {
    private Context context;
    private float textSize;
    private int fontColor;
    private List<FileListItem> items = new ArrayList<FileListItem>();

    public FileAdapter(Context context, float textSize, int fontColor) {
        this.context = context;
        this.textSize = textSize;
        this.fontColor = fontColor;
    }

    /**
     * Keeps the caller's list, not a copy; later changes to that list need another
     * notifyDataSetChanged.
     */
    public void setItems(List<FileListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view only when it is a TextView; otherwise it builds a new one.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        FileListItem item = items.get(position);
        textView.setText(item.getName());
        // textSize is in sp, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTextColor(fontColor);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The gap between icon and text is a third of iconSize in integer division: 48 gives 16,
        // and 50 also gives 16.
        textView.setCompoundDrawablePadding(item.getIconSize() / 3);
        // Draws the icon at its intrinsic size, which is why icons arrive already scaled.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        return textView;
    }
}
