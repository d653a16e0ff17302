package carstub;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 代用品（stand-in），唔係車機真嘢：車機 CarAudioManager 嘅替身，只有 CarAudioLayer 經反射會搵嘅成員。
 * 設定值存喺「服務」度（所有實例共用），getter 讀返；好似車機服務咁，冇 CAR_CONTROL_AUDIO_SETTINGS
 * 權限嘅 setter 會拋 SecurityException。
 */
public class CarAudioStandIn {
    static final String PERM = "android.car.permission.CAR_CONTROL_AUDIO_SETTINGS";
    /** 兩個音量組（媒體、提示），一個音區。 */
    private static final int GROUPS = 2;
    static int eqMode;
    static float balance = 0.5f;
    private static int bass, mid;
    private final Context ctx;

    CarAudioStandIn(Context c) { ctx = c; }

    private void check() {
        if (ctx.checkSelfPermission(PERM) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("要 " + PERM);
    }

    public synchronized void setEQMode(int m) { check(); eqMode = m; }
    public int getEQMode() { return eqMode; }

    public synchronized void setBalance(float b) { check(); balance = b; }
    public float getBalance() { return balance; }

    public synchronized void setBassMidTreble(int b, int m) { check(); bass = b; mid = m; }
    public String getBassMidTreble() { return bass + "/" + mid; }

    public int getVolumeGroupCount() { return GROUPS; }
    public List<Integer> getAudioZoneIds() { return List.of(0); }
    /**
     * Returns a fixed 40 for groups 0 and 1 and 0 beyond, with no permission check; the platform
     * CarAudioManager asks the car service and needs CAR_CONTROL_AUDIO_VOLUME.
     */
    public int getGroupMaxVolume(int group) { return group < GROUPS ? 40 : 0; }
}
