// Stand-in for the game engine's activity (Unity), which can't be had here: a plain Activity, so
// the game's activities run without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
