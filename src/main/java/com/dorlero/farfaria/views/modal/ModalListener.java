package com.dorlero.farfaria.views.modal;

/**
 * Receives the button presses of a ModalContentView (ModalDialog implements it).
 */
public interface ModalListener {
  /** An advancing button was pressed; the listener runs its action and moves on. */
  void onModalAdvance(ModalButton button);

  /** Any other button was pressed, after its action has run. */
  void onButtonAction(ModalButton.ButtonAction action);
}
