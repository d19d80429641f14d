/*
 * Holds the arguments of one song result so that, when run on whatever thread it is posted to, it
 * passes exactly those values to the activity's onSongResult.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;

public final class ActivityRunnable implements Runnable
{
    public final MusicActivity activity;
    public final boolean flag;
    public final MusicStore.Song song;
    public final ArrayList list;
    public final int index;

    public ActivityRunnable(MusicActivity activity, boolean flag, MusicStore.Song song, ArrayList list, int index)
    {
        this.activity = activity;
        this.flag = flag;
        this.song = song;
        this.list = list;
        this.index = index;
    }

    @Override
    public final void run()
    {
        this.activity.onSongResult(this.flag, this.song, this.list, this.index);
    }
}
