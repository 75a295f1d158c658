/*
 * Backs a filterable list of archived newspapers with a checkbox per row for multi-selection.
 * mData is the list on screen, while origData keeps the unfiltered items that filtering searches
 * and restores. Checking a box updates the item's selected flag and a position-keyed map, then
 * tells an optional MenuBarHandler whether any item is selected. Tapping a name opens MainActivity
 * with that issue first and the other shown issues after it.
 */
package com.ellenia.graphicnews;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellenia.model.NewsPaper;
import com.ellenia.util.BitmapWorkerTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class ArchiveAdapter extends BaseAdapter implements Filterable,
		Serializable {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public static interface MenuBarHandler {
		public void showDefaultView(boolean status);
	}

	private LayoutInflater mInflater;
	private ArrayList<NewsPaper> mData = new ArrayList<NewsPaper>();
	/**
	 * Filled only by addItems; addItem, removeItem and clear change only mData, so a later filter
	 * can bring back removed items or leave out ones added singly.
	 */
	private ArrayList<NewsPaper> origData;
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	/**
	 * Keyed by list position rather than by item; transient, so it is not kept when the adapter is
	 * serialized.
	 */
	private transient SparseBooleanArray checkMap = new SparseBooleanArray();
	private Context context;
	private ViewHolder holder;
	private MenuBarHandler handler;

	public ArchiveAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Copies the still-empty mData, so origData starts empty.
		this.origData = new ArrayList<NewsPaper>(mData);
	}

	public SparseBooleanArray getCheckMap() {
		return checkMap;
	}

	public void setCheckMap(SparseBooleanArray checkMap) {
		this.checkMap = checkMap;
	}

	public void addItem(final NewsPaper item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addItems(List<NewsPaper> items) {
		for (NewsPaper fi : items)
			addItem(fi);
		origData.addAll(items);

		Log.i("Adapter", "size is " + mData.size());
	}

	public void removeItem(final NewsPaper item) {
		mData.remove(item);
		notifyDataSetInvalidated();
	}

	public void clear() {
		mData.clear();
		notifyDataSetInvalidated();
	}

	public void setMenuBarHandler(MenuBarHandler handler) {
		this.handler = handler;
	}

	/**
	 * Passes false while at least one item is selected and true when none is; does nothing without
	 * a handler.
	 */
	public void fireMenuEvent() {
		if (handler != null) {
			if (this.getSelectedItems().size() > 0) {
				handler.showDefaultView(false);
			} else {
				handler.showDefaultView(true);
			}
		}
	}

	/**
	 * Every row uses TYPE_ITEM; the count of 2 also allows a separator type that getView never
	 * inflates.
	 */
	@Override
	public int getItemViewType(int position) {
		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Selection comes from each item's own flag, not from checkMap.
	 */
	public List<NewsPaper> getSelectedItems() {
		ArrayList<NewsPaper> selected = new ArrayList<NewsPaper>();
		for (NewsPaper data : mData) {
			if (data.isSelected())
				selected.add(data);
		}
		return selected;
	}

	public List<NewsPaper> getItems() {
		return mData;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching is case-insensitive, lowercasing both sides with English rules.
				final CharSequence sequence = constraint.toString()
						.toLowerCase(Locale.ENGLISH);
				FilterResults result = new FilterResults();
				// For example "week" matches a paper named "Weekly_X"; an empty constraint returns
				// a copy of every original item.
				if (sequence != null && sequence.toString().length() > 0) {
					List<NewsPaper> found = new ArrayList<NewsPaper>();
					for (final NewsPaper item : origData) {
						if (item.getName().toLowerCase(Locale.ENGLISH)
								.contains(sequence))
							found.add(item);
					}

					result.values = found;
					result.count = found.size();
				} else {
					result.values = new ArrayList<NewsPaper>(origData);
					result.count = origData.size();
				}
				return result;

			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// mData becomes the result list, so getItems returns a different list after each
				// filter.
				mData = (ArrayList<NewsPaper>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	public static class ViewHolder {
		public ImageView image;
		public TextView nameView;
		public TextView issueNoView;
		public TextView issueDateView;
		public CheckBox check;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Views are recycled through the holder stored in the view's tag; only rows inflated here
		// set it.
		holder = null;
		int rowType = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (rowType) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.archive_list, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.issueDateView = (TextView) convertView
						.findViewById(R.id.issueDate);
				holder.check = (CheckBox) convertView.findViewById(R.id.check);

				convertView.setSelected(true);
				convertView.setPressed(true);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final NewsPaper newsPaper = mData.get(position);
		
		// The thumbnail is a PNG with the same name as the archived PDF, loaded asynchronously
		// into the row's image.
		String path = Utils.getArchivePath(mData.get(position).getFileName());
		BitmapWorkerTask task = new BitmapWorkerTask(holder.image);
		task.execute(path.replace(".pdf", ".png"));

		// Shows only the text before the first underscore, so "Weekly_X" shows "Weekly".
		String[] name = newsPaper.getName().split("_");
		holder.nameView.setText(name[0]);
		holder.issueDateView.setText(newsPaper.getIssuesDate());
		// The position is stored on the checkbox so the listener reads the row it is currently
		// bound to.
		holder.check.setTag(position);
		// Replaced on every bind before setChecked below, so restoring the checked state reports
		// on this item rather than on the one the recycled view held before.
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int position = (Integer) buttonView.getTag();
				checkMap.put(position, isChecked);
				newsPaper.setSelected(isChecked);
				fireMenuEvent();
			}
		});

		holder.nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(context, "position is " + position,
						Toast.LENGTH_LONG).show();
				ArrayList<CharSequence> newsList = new ArrayList<CharSequence>();
				// The tapped file name without ".pdf" goes first, followed by every other shown
				// item's name in list order; names equal to it are skipped.
				String name = ((NewsPaper) ArchiveAdapter.this
						.getItem(position)).getFileName().replace(".pdf", "");
				newsList.add(name);
				for (NewsPaper n : ArchiveAdapter.this.getItems()) {
					String na = n.getFileName().replace(".pdf", "");
					if (!name.equals(na))
						newsList.add(na);
				}
				Intent i = new Intent(context, MainActivity.class);
				i.putExtra("NAME", name);
				i.putExtra("ARCHIVE", "1");
				i.putCharSequenceArrayListExtra("ALL", newsList);
				context.startActivity(i);
			}
		});
		
		// Restores the checkbox from the item's flag; a change here runs the listener above, which
		// updates checkMap and the menu bar.
		boolean isChecked = newsPaper.isSelected();
		holder.check.setChecked(isChecked);
		newsPaper.setSelected(isChecked);
		return convertView;
	}

}
