// Stand-in for the car MCU service client (com.valdetra.manger): the car's side is played here.
// A command changes the models the way the car reports it back (postValue, as from the service's
// binder thread); keys that open a car screen start that screen's activity.
// Java, because callers use both getRadioController() and radioController.
package com.valdetra.manger;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import androidx.lifecycle.ViewModel;

import com.valdetra.manger.module.main.MainController;
import com.valdetra.manger.module.main.MainModel;
import com.valdetra.manger.module.radio.RadioController;
import com.valdetra.manger.module.radio.RadioModel;
import com.valdetra.manger.module.sound.SoundController;
import com.valdetra.manger.module.sound.SoundModel;

import syu.base.BaseApp;

/**
 * Commands: command(MODULE_MAIN, CMD_KEY, key) presses a key.
 * Media keys (Android key codes) go to the current source: KEYCODE_MEDIA_PREVIOUS (0x58),
 * KEYCODE_MEDIA_PLAY_PAUSE (0x55), KEYCODE_MEDIA_NEXT (0x57); on the radio (app id 1) previous and
 * next step the presets, otherwise the key goes to the active media session.
 * Car keys open a screen: KEY_BT_DEVICES (0x202 = 514), KEY_BT (0x203 = 515), KEY_EQ
 * (0x221 = 545), KEY_SETTINGS (0x22D = 557), KEY_NAVI.
 * openAppId(id) switches the source: 1 radio, 3 BT music, 7 online, 8 local music, 10 third-party.
 */
public class AutoManager {
    private static final String TAG = "AutoManager";

    public static final int MODULE_MAIN = 0;
    public static final int CMD_KEY = 0x85;

    public static final int KEY_BT_DEVICES = 0x202;
    public static final int KEY_BT = 0x203;
    public static final int KEY_EQ = 0x221;
    public static final int KEY_SETTINGS = 0x22D;
    /** The stand-in's own code for the navigation key, used by MainController.navi(). */
    public static final int KEY_NAVI = 0x22E;

    public static final int APP_ID_RADIO = 1;

    /** The car's Bluetooth phone app. */
    private static final String BT_PACKAGE = "com.valdetra.bt";

    private static AutoManager sInstance;

    /** One client per running application. */
    public static synchronized AutoManager requestInstance() {
        BaseApp app = BaseApp.getInstance();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AutoManager(app);
        }
        return sInstance;
    }

    private final Context mContext;
    private final MainController mMainController;
    private final RadioController mRadioController;
    private final SoundController mSoundController;

    private AutoManager(BaseApp app) {
        mContext = app;
        mMainController = new MainController(this);
        mRadioController = new RadioController(model(RadioModel.class));
        mSoundController = new SoundController(app, model(SoundModel.class));
    }

    private <T extends ViewModel> T model(Class<T> clazz) {
        return BaseApp.getInstance().getViewModelProvider().get(clazz);
    }

    public MainController getMainController() {
        return mMainController;
    }

    public RadioController getRadioController() {
        return mRadioController;
    }

    public SoundController getSoundController() {
        return mSoundController;
    }

    public void openAppId(int appId) {
        model(MainModel.class).getAppId().postValue(appId);
    }

    public void command(int module, int cmd, int value) {
        if (module == MODULE_MAIN && cmd == CMD_KEY) {
            key(value);
        } else {
            Log.w(TAG, "command not handled: " + module + " " + cmd + " " + value);
        }
    }

    private void key(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Integer appId = model(MainModel.class).getAppId().getValue();
                if (appId != null && appId == APP_ID_RADIO) {
                    if (key == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        mRadioController.nextStation();
                    } else {
                        mRadioController.prevStation();
                    }
                } else {
                    mediaKey(key);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mediaKey(key);
                break;
            case KEY_BT_DEVICES:
                open(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            case KEY_BT:
                open(mContext.getPackageManager().getLaunchIntentForPackage(BT_PACKAGE));
                break;
            case KEY_EQ:
                open(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL));
                break;
            case KEY_SETTINGS:
                open(new Intent(android.provider.Settings.ACTION_SETTINGS));
                break;
            case KEY_NAVI:
                open(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MAPS));
                break;
            default:
                Log.w(TAG, "key not handled: " + key);
        }
    }

    private void mediaKey(int key) {
        AudioManager am = mContext.getSystemService(AudioManager.class);
        long now = SystemClock.uptimeMillis();
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
    }

    /** A missing app (null intent or no activity) is ignored, as the car does. */
    private void open(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "app not installed");
            return;
        }
        try {
            mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
        }
    }
}
