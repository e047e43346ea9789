/*
 * Supplies one BookView per book for a list and reuses views that have already been inflated. A
 * row's cover is bound only when its view is new or shows a different story, so repeated getView
 * calls for the same row skip rebinding.
 */
package com.dorlero.farfaria.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.views.BookView;

import java.util.List;

public class BookListAdapter extends ArrayAdapter<Book> {
	private final LayoutInflater inflater;
	private final LegacyDispatcher dispatcher;

	public BookListAdapter(Context context, List<Book> items, LegacyDispatcher dispatcher) {
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// adapter's default one.
		super(context, 0, items);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dispatcher = dispatcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookView itemView;

		if (convertView == null) {
			itemView = (BookView)inflater.inflate(R.layout.book_disk_cache_bookshelf, parent, false);
		} else {
			itemView = (BookView) convertView;
		}

		Book item = getItem(position);
		StoryInfo storyInfo = itemView.getStoryInfo();
		// A freshly inflated view has no story info, so it is always bound.
		if (storyInfo == null || !item.getId().equals(storyInfo.getId())) {
			itemView.bindCover(item, dispatcher, 4);
		}

		return itemView;
	}
}
