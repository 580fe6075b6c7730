package com.mivorio.dev452380.app468571;

/** How the player is used; the screens only ever play streams and files through AudioService. */
public enum PlayerType {
    STREAM
}
