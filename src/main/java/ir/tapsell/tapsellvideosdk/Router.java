package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen the host starts for a direct ad. It hands its extras to
 * {@link DirectAdMiddleActivity}, which answers the host directly.
 */
public class Router extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, DirectAdMiddleActivity.class);
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}
