/*
 * A clickable cover tile. bind() stores a SectionItem and has the inner FadingNetworkImageView
 * fetch the URL from pickImageUrl() through the given Volley ImageLoader. A tap on the image
 * reports the item bound most recently to the HomeFragment callback.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import com.dorlero.farfaria.bookshelf.HomeFragment;
import com.dorlero.farfaria.data.json.SectionItem;

public class CoverImageView extends FrameLayout implements View.OnClickListener {

  private final HomeFragment callback;
  private NetworkImageView imageView;
  private SectionItem item;

  public CoverImageView(Context context, HomeFragment callback) {
    super(context);

    this.callback = callback;

    imageView = new FadingNetworkImageView(context);

    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The listener sits on the inner image, not on this frame. onClick passes item as it stands,
    // so a tap before the first bind() reports null, and a view that is bound again reports the
    // newer item.
    imageView.setOnClickListener(this);
    addView(imageView);
  }

  public void bind(SectionItem item, ImageLoader imageLoader) {
    this.item = item;
    imageView.setImageUrl(this.item.getImage().pickImageUrl(), imageLoader);
  }

  @Override
  public void onClick(View v) {
    callback.onSectionItemClicked(item);
  }
}
