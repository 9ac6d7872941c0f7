// Stand-in for Baidu Frontia (com.baidu.frontia.FrontiaApplication): there is no Baidu push channel here, so
// initialising it does nothing.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {

    public static void initFrontiaApplication(Context context) {
    }
}
