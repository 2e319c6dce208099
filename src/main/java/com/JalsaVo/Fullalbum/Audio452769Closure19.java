package com.JalsaVo.Fullalbum;

import android.widget.Toast;

final class Audio452769Closure19 implements Runnable {
    
    final Audio452769 owner;
    
    Audio452769Closure19(Audio452769 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
