package com.xm.px.util;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

/** What an audio panel's icon carries as its tag: its animation, its player and the icon itself. */
public class AudioTool {
    public AnimationDrawable _animaition;
    public AudioHelper ah;
    public ImageView icon;
}
