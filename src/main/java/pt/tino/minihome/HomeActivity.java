/*
 * The home activity the box launches for HOME. Creating it starts KeeperService, which keeps
 * this app as home.
 */
package pt.tino.minihome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, KeeperService.class));
    }
}
