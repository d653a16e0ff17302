package carstub;

import java.util.ArrayList;
import java.util.List;

/**
 * 代用品（stand-in），唔係車機真嘢：車機 CarPropertyManager 嘅替身。屬性表有兩個音效屬性
 * （值就係 CarAudioStandIn 存住嗰啲）同兩個無關屬性；getProperty(id, area) 讀返而家嘅值。
 */
public class CarPropertyStandIn {
    static final int EQ_MODE = 0x21400a01, BALANCE = 0x21600a02, SPEED = 0x11600207, MAKE = 0x11100101;

    /** 一個屬性嘅設定（全部係全域區，areaType 0）。 */
    public static final class Config {
        private final String name;
        private final int id;
        private final Class<?> type;
        Config(String n, int i, Class<?> t) { name = n; id = i; type = t; }
        public String getName() { return name; }
        public int getPropertyId() { return id; }
        public Class<?> getPropertyType() { return type; }
        public int getAreaType() { return 0; }
    }

    public List<Config> getPropertyList() {
        List<Config> l = new ArrayList<>();
        l.add(new Config("AUDIO_EQ_MODE", EQ_MODE, Integer.class));
        l.add(new Config("AUDIO_BALANCE", BALANCE, Float.class));
        l.add(new Config("PERF_VEHICLE_SPEED", SPEED, Float.class));
        l.add(new Config("INFO_MAKE", MAKE, String.class));
        return l;
    }

    /**
     * Returns the bare value, whereas the platform CarPropertyManager's getProperty(int, int)
     * returns it wrapped in a CarPropertyValue.
     */
    public Object getProperty(int id, int area) {
        switch (id) {
            case EQ_MODE: return CarAudioStandIn.eqMode;
            case BALANCE: return CarAudioStandIn.balance;
            case SPEED: return 0f;
            case MAKE: return "代用車機";
            default: throw new IllegalArgumentException("冇呢個屬性：" + id);
        }
    }
}
