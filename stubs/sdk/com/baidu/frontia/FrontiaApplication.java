// Stand-in for Baidu Frontia: the Application base class the app extends. Nothing to set up here.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
