package com.talvivan.lib.smartcard;

/**
 * Listener para deteccion de la salida
 */
public interface CardRemovalListener {

    /**
     * Called when the card is no longer present.
     */
    void onCardRemoved();
}
