package com.zalvovan.tas;

/**
 * The game's listener, handed to TasLoader.initialize and on to the TAS expansion, which calls it
 * with each message, in the form of TasLoader.sendMessage.
 */
public interface OnMessageListener {
    void onMessage(int type, String message);
}
