/*
 * Supplies grid cells that show book covers loaded over the network. Each cell is a BookView that
 * is inflated once and then recycled. A cell is rebound only when it does not already show the
 * book at its position, so repeated layout passes over the same cell do not restart its cover
 * load.
 */
package com.dorlero.farfaria.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.views.BookView;

import java.util.List;

/**
 * Grid adapter of book covers loaded from the network (BookListAdapter does the same for covers
 * stored on the device).
 */
public class BookAdapter extends ArrayAdapter<Book> {
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	public BookAdapter(Context context, List<Book> items, ImageLoader imageLoader) {
		// Resource id 0 is passed because getView below inflates its own layout, so ArrayAdapter's
		// default view creation is never used.
		super(context, 0, items);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookView itemView;

		if (convertView == null) {
			itemView = (BookView) inflater.inflate(R.layout.book_bookshelf, parent, false);
		} else {
			itemView = (BookView) convertView;
		}

		Book item = getItem(position);
		StoryInfo storyInfo = itemView.getStoryInfo();
		// A freshly inflated cell has no StoryInfo yet, while a recycled cell keeps the story it
		// last showed, so binding is skipped when the ids match. item.getId() must be non-null
		// because equals is called on it.
		if (storyInfo == null || !item.getId().equals(storyInfo.getId())) {
			itemView.bindNetworkCover(item, imageLoader);
		}

		return itemView;
	}
}
