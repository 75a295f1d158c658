/*
 * Thin wrapper around DatabaseHandler that saves or deletes one newspaper row; a null paper does
 * nothing and yields -1 for save or 0 for delete.
 */
package com.ellenia.graphicnews;

import android.content.Context;

import com.ellenia.db.DatabaseHandler;
import com.ellenia.model.NewsPaper;

public class NewsManager {

	private Context context;
	public NewsManager(Context c) {
		this.context = c;
	}
	
	public long saveNewsPaper(final NewsPaper paper){
		DatabaseHandler db = new DatabaseHandler(context);
		
		long rowId = -1;
		if(paper != null){
			rowId = db.addDownloadNews(paper);
		}
		return rowId;
	}
	
	public int deleteNewsPaper(final NewsPaper paper){
		DatabaseHandler db = new DatabaseHandler(context);
		int rowId = 0;
		if(paper != null){
			rowId = db.deleteNewsPaper(paper.getName());
		}
		
		return rowId;
	}

}
