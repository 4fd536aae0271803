// Working replacement for the syu base library's Application: keeps one ViewModelStore for the whole
// process, so every screen (and the car stand-ins, through getInstance()) shares one instance of each
// ViewModel class.
package syu.base;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

public class BaseApp extends Application {
    private static BaseApp sInstance;

    private final ViewModelStore mViewModelStore = new ViewModelStore();
    private ViewModelProvider mViewModelProvider;

    /** The running application; set at the start of onCreate. */
    public static BaseApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
    }

    /** App-wide models: AndroidViewModels get this application, plain ViewModels a no-argument constructor. */
    public ViewModelProvider getViewModelProvider() {
        if (mViewModelProvider == null) {
            mViewModelProvider = new ViewModelProvider(mViewModelStore,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(this));
        }
        return mViewModelProvider;
    }
}
