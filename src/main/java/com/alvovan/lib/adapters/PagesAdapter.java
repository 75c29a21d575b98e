/*
 * Feeds the drawer's page list. Each row shows its page number counted from 1, a description from
 * the listener and a cached thumbnail, and the selected page is highlighted. mMarked holds a copy
 * of the selected index. A pre-draw listener on the list compares that copy with the listener's
 * current index and rebinds the rows when they differ, so the highlight follows page changes
 * without explicit calls. A row click reports its index to the listener and then replays the
 * list's own item click.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;

import java.util.List;

/**
 * The drawer's page list: number, thumbnail and description of each page; the player's current
 * page is marked. Tapping a row picks that page.
 */
public class PagesAdapter extends BaseAdapter
{
	public interface PagesAdapterListener
	{
		void setPageSelectedIndex(int selectedIndex);

		int getSelectedPageIndex();

		String getPageDescription(int index);
	}

	private final Context mContext;
	private final List<Photo> mPhotos;
	private final PagesAdapterListener mListener;
	/**
	 * Thumbnails by position, made on first bind and kept for as long as the adapter lives.
	 */
	private final SparseArray<Bitmap> mThumbnails = new SparseArray<Bitmap>();
	/**
	 * Index highlighted in bound rows; it stays -1, so no row is marked, until
	 * notifyDataSetChanged first reads the listener.
	 */
	private int mMarked = -1;
	/**
	 * True while a pre-draw listener is attached, so repeated getView calls attach at most one.
	 */
	private boolean mWatching;

	public PagesAdapter(Context context, List<Photo> photos, PagesAdapterListener listener)
	{
		mContext = context;
		mPhotos = photos;
		mListener = listener;
	}

	@Override
	public int getCount()
	{
		return mPhotos == null ? 0 : mPhotos.size();
	}

	@Override
	public Photo getItem(int position)
	{
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.pages_list_item, parent, false);
		((TextView) row.findViewById(R.id.page_number)).setText(String.valueOf(position + 1));
		((TextView) row.findViewById(R.id.page_description)).setText(mListener.getPageDescription(position));
		((ImageView) row.findViewById(R.id.page_thumbnail)).setImageBitmap(getThumbnail(position));
		watchSelection(parent);
		// Color 0 is transparent, which clears a highlight left on a recycled row.
		row.setBackgroundColor(position == mMarked ? mContext.getResources().getColor(R.color.views_selected_row) : 0);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The index is reported before the item click is replayed, so the list's handler
				// already sees the new page.
				mListener.setPageSelectedIndex(position);
				// the list's own item click still runs (checked row, drawer closing)
				if (parent instanceof AdapterView)
				{
					((AdapterView<?>) parent).performItemClick(v, position, position);
				}
			}
		});
		return row;
	}

	/** Marks the player's page on every row bound from now on. */
	@Override
	public void notifyDataSetChanged()
	{
		mMarked = mListener.getSelectedPageIndex();
		super.notifyDataSetChanged();
	}

	/**
	 * Before each draw of the list, rebinds the rows when the player's page has changed; stops
	 * once the list drops this adapter.
	 */
	private void watchSelection(final ViewGroup parent)
	{
		// Only an AdapterView parent can be watched, because the check compares that view's
		// adapter with this one.
		if (mWatching || !(parent instanceof AdapterView))
		{
			return;
		}
		mWatching = true;
		parent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				if (((AdapterView<?>) parent).getAdapter() != PagesAdapter.this)
				{
					parent.getViewTreeObserver().removeOnPreDrawListener(this);
					mWatching = false;
				}
				else if (mListener.getSelectedPageIndex() != mMarked)
				{
					// Example: mMarked is 2 and the player moves to index 3; notifyDataSetChanged
					// stores 3 and rebinds, and the next draw finds both values equal.
					notifyDataSetChanged();
				}
				// Returning true lets the current draw go ahead.
				return true;
			}
		});
	}

	private Bitmap getThumbnail(int position)
	{
		Bitmap thumbnail = mThumbnails.get(position);
		if (thumbnail == null)
		{
			// 64 by 48 dp converted to pixels; at density 2.0 this asks for 128 by 96.
			float density = mContext.getResources().getDisplayMetrics().density;
			thumbnail = getItem(position).getImage((int) (64 * density), (int) (48 * density)).first;
			mThumbnails.put(position, thumbnail);
		}
		return thumbnail;
	}
}
