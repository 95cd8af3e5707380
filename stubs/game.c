/* Stand-in for the game's native library (libgame.so): the Cocos2d-x engine and the game's
   C++ code are not part of this project. ttgj only needs System.loadLibrary("game") to succeed. */
