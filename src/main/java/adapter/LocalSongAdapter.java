/*
 * Shows a list of LocalSongItem rows in a ListView-style BaseAdapter, reading straight from the
 * list it was given. getCount, getItem and getView all index that same list, so callers swap data
 * through setData, which redraws the rows. Each row's view is inflated once, and its three
 * TextViews are cached in a ViewHolder kept in the view's tag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerix.ringdownload.R;
import model.LocalSongItem;

import java.util.List;

/**
 * List adapter for LocalSongItem rows showing name, a 1-based number and size.
 */
public class LocalSongAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference and never copied. It must not be null, since getCount calls size() on it.
	 */
	private List<LocalSongItem> mList;
	public LocalSongAdapter(Context context,List<LocalSongItem> list) {
		mContext=context;
		mList=list;
	}
	
	/**
	 * Keeps the given list reference and redraws every row.
	 */
	public void setData(List<LocalSongItem> list) {
		mList=list;
		//刷新adapter
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * Returns the position itself, so an id names a slot rather than an item, and its meaning
	 * changes after setData.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A recycled convertView already carries its ViewHolder in its tag, so views are looked up
		// only on first inflation.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_local, parent, false);
			convertView.setTag(holder);
			holder.tvName=convertView.findViewById(R.id.tv_name);
			holder.tvNum=convertView.findViewById(R.id.tv_num);
			holder.tvSize=convertView.findViewById(R.id.tv_size);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvName.setText(mList.get(position).getName());
		// Numbering starts at 1, e.g. position 0 shows "1".
		holder.tvNum.setText(""+(position+1));
		// getSize is shown exactly as stored, as already formatted text.
		holder.tvSize.setText(mList.get(position).getSize());
		return convertView;
	}

	public class ViewHolder {
		public TextView tvName;
		public TextView tvNum;
		public TextView tvSize;


	}

}
