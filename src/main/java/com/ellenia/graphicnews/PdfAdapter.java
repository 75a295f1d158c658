/*
 * A grid adapter over downloaded newspapers. Each cell shows a PNG thumbnail that BitmapWorkerTask
 * loads in the background from the paper's file path. Tapping a cell opens MainActivity with the
 * chosen paper's name and an ordered list of every paper name. Items are only appended, and each
 * append refreshes the grid.
 */
package com.ellenia.graphicnews;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ellenia.model.NewsPaper;
import com.ellenia.util.BitmapWorkerTask;
import com.radaee.pdf.Document;

import java.util.ArrayList;

public class PdfAdapter extends BaseAdapter implements PDFThumb.PDFReaderListener {

	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<NewsPaper> mData = new ArrayList<NewsPaper>();
	private ArrayList<Document> docs = new ArrayList<Document>();
	public PdfAdapter(Context c) {
		mContext = c;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void addItem(final NewsPaper item) {
		mData.add(item);
		// Each single append triggers a refresh, so addItems refreshes once per item.
		notifyDataSetChanged();
	}
	public void addItems(ArrayList<NewsPaper> items) {
		for (NewsPaper fi : items) 
			addItem(fi);
	}
	public ArrayList<Document> getDocs() {
		return docs;
	}
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	public static class ViewHolder {
		public ImageView pdfView;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated and given its holder only when there is no recycled view.
		// Recycled cells keep their padding, size and holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pdf_grid, null);
			
			holder.pdfView = (ImageView) convertView.findViewById(R.id.pdfView);			
			convertView.setPadding(10, 8, 8, 8);
			convertView.setLayoutParams(Utils.getThumbNailLayout(mContext));
			
			convertView.setSelected(true);
			convertView.setPressed(true);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// The thumbnail path is the PDF path with every ".pdf" replaced by ".png". A task starts
		// on each bind, including for recycled views.
		String path = Utils.getFullPath(mData.get(position).getName());
		BitmapWorkerTask task = new BitmapWorkerTask(holder.pdfView);
        // Pass the data to be processed in a vararg parameter.
        task.execute(path.replace(".pdf", ".png"));
        
		// The listener is reset on every bind, so a recycled view opens the paper at its current
		// position rather than an earlier one.
		holder.pdfView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The tapped paper goes first, followed by all the others
				ArrayList<CharSequence> newsList = new ArrayList<CharSequence>();
				String name = mData.get(position).getName().replace(".pdf", "");
				newsList.add(name);
				for (NewsPaper paper : mData) {
					String n = paper.getName().replace(".pdf", "");
					// Names are compared after removing ".pdf". Any other paper with the same name
					// is left out, so the tapped one appears once.
					if (!name.equals(n))
						newsList.add(n);
				}
				
				
				Intent i = new Intent(mContext, MainActivity.class);
				i.putExtra("NAME", name);
				i.putCharSequenceArrayListExtra("ALL",  newsList);
				mContext.startActivity(i);
			}
		});
		return convertView;
	}
}
