package carstub;

import android.car.Car;
import android.car.ICar;
import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * 代用品（stand-in），唔係車機真嘢：車機嘅 Car 服務喺 Robolectric 度冇，createCar 會回 null。
 * 呢個 shadow 令 Car.createCar 交出一部 Car，getCarManager("audio") / ("property") 交出
 * CarAudioStandIn / CarPropertyStandIn。經 robolectric.properties 嘅 shadows= 登記。
 */
@Implements(Car.class)
public class ShadowCar {
    private Context ctx;

    @Implementation
    protected void __constructor__(Context c, ICar service, Handler h) { ctx = c; }

    @Implementation
    protected static Car createCar(Context c) { return new Car(c, null, null); }

    /** 斷開之後 getCarManager 交 null，好似冇再連住車機服務。 */
    @Implementation
    protected void disconnect() { ctx = null; }

    @Implementation
    protected Object getCarManager(String name) {
        if (ctx == null) return null;
        switch (name) {
            case "audio": return new CarAudioStandIn(ctx);
            case "property": return new CarPropertyStandIn();
            default: return null;
        }
    }
}
