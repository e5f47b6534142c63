// Stand-in for the class named BackgroundHelper in co.ceryle.radiorealbutton that the app calls to
// get a Volley request queue; it hands the call on to Volley.
package co.ceryle.radiorealbutton;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BackgroundHelper {

    private BackgroundHelper() {
    }

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }
}
