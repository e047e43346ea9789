/*
 * Shows a sequence of content views one at a time inside a single dialog. Button actions step
 * forward through them, and stepping past the last one dismisses the dialog. The nested Builder
 * gathers the cancelable flag, cancel and dismiss actions, and contents. It then inflates the
 * layout, wires these into a new dialog and shows it. Showing the dialog leads to onCreate, which
 * places the content at contentIndex into the container. The dialog registers itself as its own
 * cancel and dismiss listener and blocks other listeners. Callers' callbacks therefore reach it
 * only through the Builder's Runnables, and each one also tells the visible content it was hidden.
 */
package com.dorlero.farfaria.views.modal;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class ModalDialog extends BaseDialog
  implements DialogInterface.OnCancelListener, View.OnClickListener,
             ModalListener, DialogInterface.OnDismissListener {

  /**
   * Set by setContents before the dialog is shown; onCreate indexes into it, so it must hold at
   * least one view by then.
   */
  private ModalContentView[] contents;
  private ViewGroup contentContainer;
  private ImageView imageView;
  /**
   * Starts at 0, so the first content added to the Builder is shown first.
   */
  private int contentIndex;
  /**
   * The content now in the container; showContent compares against it to skip redundant swaps and
   * to call onHidden on the outgoing view.
   */
  private ModalContentView currentContent;
  private Runnable cancelAction;
  private Runnable dismissAction;


  /**
   * The super setters are called directly because this class overrides both setters to throw.
   */
  protected ModalDialog(Context context) {
    super(context);
    super.setOnCancelListener(this);
    super.setOnDismissListener(this);
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    if (cancelAction != null) {
      cancelAction.run();
    }
    if (currentContent != null) {
      currentContent.onHidden(this);
    }
  }

  @Override
  public void onClick(View view) {
    // Only the dialog's own cancel button is handled; clicks from any other view are ignored.
    switch (view.getId()) {
    case R.id.button_cancel:
      cancel();
      break;
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    imageView = (ImageView) this.findViewById(R.id.modal_content_image);
    contentContainer = (ViewGroup) this.findViewById(R.id.modal_content_container);
    // Requires setContents to have run already, as Builder.build does before show().
    showContent(contents[contentIndex]);
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    if (dismissAction != null) {
      dismissAction.run();
    }
    if (currentContent != null) {
      currentContent.onHidden(this);
    }
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    // The cancel button is looked up in the content view, so setContentView must come first;
    // Builder.build keeps that order.
    View button = findViewById(R.id.button_cancel);
    button.setVisibility(cancelable? View.VISIBLE : View.GONE);
    // The button is wired even when hidden, so toggling cancelable later needs no extra setup.
    button.setOnClickListener(this);
  }

  @Override
  public void setOnCancelListener(OnCancelListener onCancelListener) {
    throw new UnsupportedOperationException(
      "Cannot set cancel listeners on ModalDialogs. Use setOnCancel() on the ModalDialog" +
      " builder instead."
    );
  }

  @Override
  public void setOnDismissListener(OnDismissListener onDismissListener) {
    throw new UnsupportedOperationException(
      "Cannot set dismiss listeners on ModalDialogs. Use setOnDismiss() on the ModalDialog" +
      " builder instead."
    );
  }

  public void setContents(ModalContentView[] contents) {
    this.contents = contents;
    for (ModalContentView view : contents) {
      // Each content view reports its button presses back here through the ModalListener methods.
      view.setButtonListener(this);
    }
  }

  @Override
  public void onModalAdvance(ModalButton button) {
    // The button's own action runs before the page changes, so it sees the dialog still on the
    // current content.
    button.runAction();
    advanceBy(button.getAdvanceCount());
  }

  @Override
  public void onButtonAction(ModalButton.ButtonAction action) {
    switch (action) {
    case CANCEL:
      cancel();
      break;
    case DISMISS:
      dismiss();
      break;
    case ADVANCE:
      advance();
      break;
    case ADVANCE_2:
      advanceBy(2);
      break;
    case ADVANCE_3:
      advanceBy(3);
      break;
    }
  }

  /**
   * For example, with 3 contents at index 1, a step of 1 shows index 2. A step of 2 reaches 3,
   * which is not below the length, so the dialog is dismissed instead.
   */
  public void advanceBy(int step) {
    if (contentIndex + step < contents.length) {
      contentIndex += step;
      showContent(contents[contentIndex]);
    } else {
      dismiss();
    }
  }

  public void advance() {
    advanceBy(1);
  }

  /**
   * Swaps the container's single child to the given content. It notifies the outgoing view with
   * onHidden and the incoming one with onShown.
   */
  private void showContent(final ModalContentView content) {
    if (currentContent == content) {
      /* Content already showing; no change to dialog. */
      return;
    }
    if (currentContent != null) {
      /* Previous content view needs to clean up. */
      currentContent.onHidden(this);
    }
    this.currentContent = content;
    contentContainer.removeAllViews();
    contentContainer.addView(content);
    int imageRes = content.getImageResId();
    // A content with no image (0 or less) leaves whatever image the previous content set.
    if (imageRes > 0) {
      imageView.setImageResource(imageRes);
    }
    content.onShown(this);
  }

  /**
   * Collects settings and contents; build() both creates and shows the dialog.
   */
  public static class Builder {

    private final Context context;
    private boolean cancelable;
    private Runnable cancelAction;
    private Runnable dismissAction;
    private List<ModalContentView> contents;

    public Builder(Context context) {
      // Dialogs are cancelable unless the caller turns it off.
      cancelable = true;
      cancelAction = null;
      dismissAction = null;
      contents = new ArrayList<ModalContentView>();
      this.context = context;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setOnCancel(Runnable action) {
      this.cancelAction = action;
      return this;
    }

    public Builder setOnDismiss(Runnable action) {
      this.dismissAction = action;
      return this;
    }

    public Builder addContentBuilder(ModalContentView.ContentBuilder builder) {
      ModalContentView content = builder.build(context);
      addContentView(content);
      return this;
    }

    public Builder addContentView(ModalContentView content) {
      contents.add(content);
      return this;
    }

    public ModalDialog build() {
      // An empty list would leave onCreate with no content to index, so it is rejected here.
      if (contents.size() == 0) {
        throw new IllegalStateException(
          "ModalDialog must have at least one ModalContentView. Use addContentView() to add " +
          "content views."
        );
      }
      LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
      );
      View view = layoutInflater.inflate(R.layout.modal_view, null);
      ModalDialog dialog = new ModalDialog(context);
      // Must precede setCancelable, which looks up the cancel button inside this view.
      dialog.setContentView(view);
      dialog.cancelAction = cancelAction;
      dialog.dismissAction = dismissAction;
      dialog.setCancelable(cancelable);
      // Contents are set before show() so onCreate can display the first one.
      dialog.setContents(contents.toArray(new ModalContentView[contents.size()]));
      dialog.show();
      return dialog;
    }
  }
}
