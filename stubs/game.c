/* Stands in for libgame.so, the native Yatzy game that MainActivity loads with System.loadLibrary("game"); not in this repository. */
