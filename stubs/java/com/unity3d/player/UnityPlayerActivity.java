// Stand-in for Unity's player activity: becomes UnityPlayer.currentActivity in onCreate, before
// super.onCreate as Unity's does, and shows the SurfaceView Unity renders into.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.zalvera.nativeservices.R;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UnityPlayer.currentActivity = this;
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setId(R.id.unitySurfaceView);
        setContentView(surfaceView);
    }
}
