package com.dorlero.farfaria.views.modal;

/**
 * One button of a ModalContentView: label, look, optional icon, what it does to the dialog and an
 * optional action that runs first.
 */
public class ModalButton {

  public enum ButtonStyle {
    NORMAL, EXPLORE, SUBSCRIBE, LINK
  }

  public enum ButtonAction {
    NONE, CANCEL, DISMISS, ADVANCE, ADVANCE_2, ADVANCE_3
  }

  private final CharSequence label;
  private final ButtonStyle style;
  private final int iconResId;
  private final ButtonAction action;
  private final Runnable onClick;

  public ModalButton(CharSequence label, ButtonStyle style, ButtonAction action, Runnable onClick) {
    this(label, style, 0, action, onClick);
  }

  public ModalButton(CharSequence label, ButtonStyle style, int iconResId, ButtonAction action,
                     Runnable onClick) {
    this.label = label;
    this.style = style;
    this.iconResId = iconResId;
    this.action = action;
    this.onClick = onClick;
  }

  public CharSequence getLabel() {
    return label;
  }

  public ButtonStyle getStyle() {
    return style;
  }

  /** 0 means no icon. */
  public int getIconResId() {
    return iconResId;
  }

  public ButtonAction getAction() {
    return action;
  }

  public void runAction() {
    if (onClick != null) {
      onClick.run();
    }
  }

  /** How many contents the dialog moves on; 0 for actions that do not advance. */
  public int getAdvanceCount() {
    switch (action) {
    case ADVANCE:
      return 1;
    case ADVANCE_2:
      return 2;
    case ADVANCE_3:
      return 3;
    default:
      return 0;
    }
  }
}
