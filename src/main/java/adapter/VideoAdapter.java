/*
 * Shows a grid of image tiles, each loaded from a URI string through Fresco's SimpleDraweeView,
 * with a duration label taken from a fixed array at the same index. The adapter reads mList
 * directly for the count and for every bind. If a click listener is set before binding, it
 * receives the tile's content view and its current layout position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.ringdownload.R;

import java.util.List;

/**
 * Grid of image tiles with a duration label each. mList holds image URIs, and durations gives the
 * label for the same index.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Each entry is passed to setImageURI as a string, so it must be a URI Fresco can load. The
     * adapter never copies or edits the list.
     */
    private List<String> mList;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    /**
     * Matched to mList by position only. The list must not be longer than this array, or binding
     * that row throws ArrayIndexOutOfBoundsException.
     */
    private String[] durations = new String[]{"00:07", "00:09", "00:12", "00:06", "00:07", "00:07", "00:06", "00:07", "00:07", "00:05", "00:07", "00:06", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:07", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:08", "00:07", "00:07", "00:07", "00:07", "00:07", "00:03", "00:02", "00:02", "00:02", "00:02", "00:02", "00:02", "00:04", "00:02", "00:03", "00:03", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:09", "00:09", "00:10", "00:06", "00:07", "00:07", "00:08", "00:11", "00:11", "00:12", "00:09", "00:11", "00:10", "00:10", "00:07", "00:10", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:07", "00:13", "00:11", "00:08", "00:06", "00:05", "00:07", "00:05", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:06", "00:02", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:09", "00:09", "00:10", "00:06", "00:07", "00:07", "00:08", "00:11", "00:11", "00:12", "00:09", "00:11", "00:10", "00:10", "00:07", "00:10", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:07", "00:13", "00:11", "00:08", "00:06", "00:05", "00:07", "00:05", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:06", "00:02", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06"};

    public VideoAdapter(Context context, List<String> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = mInflater.inflate(R.layout.item_dy, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // SimpleDraweeView loads the image itself from the URI, so a recycled holder simply gets
        // the new URI in place of the previous tile's.
        holder.imageView.setImageURI(mList.get(position));
        // Example: position 2 shows "00:12", the third array entry.
        holder.tvDuration.setText(durations[position]);

        //监听事件
        if (mOnItemClickListener != null) {
            // The handler is attached only if a listener is already set when the row binds. Rows
            // bound earlier get no handler until they are rebound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read when the click happens rather than captured at bind, so it
                    // follows the holder's current layout slot.
                    int pos = holder.getLayoutPosition();
                    // The view passed on is llContent, not the item view that received the click.
                    mOnItemClickListener.onItemClick(holder.llContent, pos);
                }
            });

        }
    }


    @Override
    public int getItemCount() {
        // Returns the URI list size, so an empty list shows no tiles and the durations array is
        // never read.
        return mList.size();
    }

    /**
     * Static, so holders keep no reference to the adapter. They cache the image, content layout
     * and duration label found in item_dy.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;
        public RelativeLayout llContent;
        public TextView tvDuration;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_pic);
            llContent = itemView.findViewById(R.id.ll_content);
            tvDuration = itemView.findViewById(R.id.tv_duration);
        }
    }

    /**
     * position is the holder's layout position when tapped, and view is the content layout inside
     * the tile.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Stores the listener without refreshing rows. Rows already wired read this field at click
     * time, so a later replacement reaches them, but rows bound while it was null stay without a
     * handler.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
