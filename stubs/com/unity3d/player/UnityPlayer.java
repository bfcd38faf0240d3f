// Stand-in for Unity's player class, which the Unity engine supplies at run time: not Unity itself,
// only the field this plug-in reads. Compiled with the main code and left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity, set by the host (Unity, or a test or example that plays it). */
    public static Activity currentActivity;
}
