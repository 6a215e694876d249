package chat.myassistant.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import chat.myassistant.adapter.ChatAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Screenshots of the chat list for sharing.
 */
public class ScreenshotUtils {

    /**
     * Draws every item of the chat adapter, not only the visible ones, one under the other on a
     * white background as wide as the list. Each item is bound afresh in screenshot mode, so every
     * answer is shown in full.
     */
    public static Bitmap getScreenshotFromRecyclerView(RecyclerView view) {
        ChatAdapter adapter = (ChatAdapter) view.getAdapter();
        adapter.setScreenshot(true);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        List<View> itemViews = new ArrayList<>();
        int height = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View itemView = holder.itemView;
            itemView.measure(widthSpec, heightSpec);
            itemView.layout(0, 0, itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
            itemViews.add(itemView);
            height += itemView.getMeasuredHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View itemView : itemViews) {
            itemView.draw(canvas);
            canvas.translate(0, itemView.getMeasuredHeight());
        }

        adapter.setScreenshot(false);
        adapter.notifyDataSetChanged();
        return bitmap;
    }
}
