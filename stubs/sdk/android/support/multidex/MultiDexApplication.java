// Stand-in for the support library's android.support.multidex.MultiDexApplication: the JVM loads
// every class from the class path, so there are no secondary dex files to install.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
