/*
 * Binds RingItem rows into a RecyclerView, filling name, 1-based number, play text and size, and
 * forwards taps to an OnItemClickListener. The list passed in or set through setData is read
 * directly by position in every bind and in getItemCount. Click handlers are wired during binding,
 * so a listener set after the adapter is attached only reaches rows bound afterwards.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.R;
import model.RingItem;

import java.util.List;

/**
 * RecyclerView adapter for RingItem rows. Row taps and taps on the more icon go to the same
 * listener.
 */
public class RingAdapter extends RecyclerView.Adapter<RingAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private List<RingItem> mList;
    /**
     * May stay null, and then rows are bound with no click handlers at all.
     */
    private OnItemClickListener mOnItemClickListener;

    public RingAdapter(Context context, List<RingItem> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    /**
     * Keeps the given list reference, and every row is rebound, so positions captured in the click
     * handlers are refreshed.
     */
    public void setData(List<RingItem> list) {
        mList = list;
        //刷新
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout's own size parameters apply.
        View view = mInflater.inflate(R.layout.item_ring_list, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.tvName.setText(mList.get(position).getName());
        // The displayed number is 1-based, e.g. position 4 shows "5".
        holder.tvNum.setText("" + (position + 1));
        holder.tvPlay.setText(mList.get(position).getPlay());
        holder.tvSize.setText(mList.get(position).getSize());
        //监听事件
        if (mOnItemClickListener != null) {
            // Each bind installs fresh handlers on the recycled holder, replacing the ones from
            // the row it showed before.
            holder.rlContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this row was bound, not the one read at
                    // click time.
                    mOnItemClickListener.onItemClick(position);
                }
            });
            holder.ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The more icon reports through onItemEditClick, separate from the row tap.
                    mOnItemClickListener.onItemEditClick(position);
                }
            });


        }
    }

    @Override
    public int getItemCount() {
        // The count always follows the current list, so after setData and notifyDataSetChanged the
        // number of rows matches it.
        return mList.size();
    }

    /**
     * Looks up the row's views once per holder. Each id must exist in item_ring_list, or
     * findViewById leaves the field null and binding fails.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvNum, tvPlay, tvSize;
        private ImageView ivMore;
        private RelativeLayout rlContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvNum = itemView.findViewById(R.id.tv_num);
            ivMore = itemView.findViewById(R.id.iv_more);
            tvPlay = itemView.findViewById(R.id.tv_play);
            tvSize = itemView.findViewById(R.id.tv_size);
            rlContent = itemView.findViewById(R.id.rl_content);
        }
    }

    /**
     * One callback for a whole-row tap, one for the more icon on that row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemEditClick(int position);
    }

    /**
     * Replaces any earlier listener. Rows already wired read this field at click time, so they
     * reach the new listener too.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
