/*
 * Probes a car head unit's audio stack using reflection only, so no android.car type is referenced
 * at compile time. Every result or failure is appended as text to a caller-supplied StringBuilder
 * rather than thrown. scanSpeakers writes three report sections, each in its own try block, so a
 * failure in one does not stop the next. For control, manager obtains the audio manager object,
 * ops filters its methods against WANT into Op wrappers, and call invokes one Op with a single
 * value, reading a matching getter before and after. perms and listMethods are standalone
 * diagnostics.
 */
package com.ixbefen.zeekreq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * 車機音效探測層：輸出裝置／CarProperty／CarAudioManager 三段掃描，
 * 權限自查、方法列舉、白名單方法包裝及呼叫。車機 API 全部經反射存取。
 *
 * WANT 決定探索哪些方法名；PERMS 決定權限自查列哪些權限。
 */
public final class CarAudioLayer {

    /**
     * Static-only holder; never instantiated.
     */
    private CarAudioLayer() {}

    /** 權限自查要檢查的車機權限。 */
    private static final String[] PERMS = {
            "android.car.permission.CAR_CONTROL_AUDIO_SETTINGS",
            "android.car.permission.CAR_CONTROL_AUDIO_VOLUME",
            "android.car.permission.CAR_AUDIO_ROUTING",
            "android.car.permission.CAR_VENDOR_EXTENSION",
            "android.car.permission.CAR_CONTROL_AUDIO_SETTINGS_CAN_CONTROL_VOLUME",
    };

    /** 白名單：只有這些方法名會被包成 Op。 */
    private static final String[] WANT = {
            "setSoundField", "setBassMidTreble", "setEQMode", "setEqMode", "setSoundEnhanceMode",
            "setASCMode", "setBalance", "setFader", "setBass", "setMid", "setTreble",
            "setSoundEffect", "setSoundEnhance", "setSoundMode"
    };

    /** 一個白名單效果方法的操作包。 */
    public static final class Op {
        public final String name;       // 方法名，如 setEQMode
        public final int argc;          // 參數個數（1 或 2）
        /**
         * True when any parameter is float; call() still passes each argument as its own type.
         */
        public final boolean isFloat;   // 參數中是否有 float
        /**
         * The reflected method that call invokes; its parameter types, not isFloat, decide how
         * each argument is boxed.
         */
        public final Method m;

        public Op(String name, int argc, boolean isFloat, Method m) {
            this.name = name;
            this.argc = argc;
            this.isFloat = isFloat;
            this.m = m;
        }

        /**
         * Serves as display text and as the dedupe key in ops, because it always begins with name
         * followed by '('. For example, a two-int setBalance gives setBalance(x0–10, y0–10). The
         * ranges are labels only; call does not enforce them.
         */
        public String label() {
            String p = isFloat ? "0.0–1.0" : "0–10";
            return name + (argc == 2 ? "(x" + p + ", y" + p + ")" : "(" + p + ")");
        }
    }

    // ① 輸出裝置：getDevices(GET_DEVICES_OUTPUTS) 逐一列出 id/type/productName/address。
    // ② CarPropertyManager：getPropertyList() 濾出音效相關屬性，逐個嘗試 getProperty 讀值。
    // ③ CarAudioManager：列出 zone/group 相關方法，無參者直接呼叫取值。
    public static void scanSpeakers(Context ctx, StringBuilder sb) {
        sb.append("--- ① 輸出裝置（可能 = 逐隻喇叭 BUS）---\n");
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            int n = 0;
            for (AudioDeviceInfo d : devs) {
                // Locale.US keeps the digits ASCII whatever the device locale is.
                sb.append(String.format(Locale.US, "  id=%d type=%d %s addr=%s\n",
                        d.getId(), d.getType(), d.getProductName(), d.getAddress()));
                n++;
            }
            sb.append("  合共 ").append(n).append(" 個輸出裝置\n");
        } catch (Throwable t) { sb.append("  ⚠️ ").append(t).append('\n'); }

        sb.append("--- ② CarPropertyManager 音效／DSP 屬性 ---\n");
        try {
            // 反射：Car.createCar(ctx) → getCarManager("property") → getPropertyList()
            Class<?> carClz = Class.forName("android.car.Car");
            // This Car object is separate from the one manager() creates, and each call to either
            // method creates another; this one is disconnected once the properties are read.
            Object car = carClz.getMethod("createCar", Context.class).invoke(null, ctx);
            // The "property" string selects the manager by service name. A null result is reported
            // and the property scan is skipped, but disconnect below still runs.
            Object pm = carClz.getMethod("getCarManager", String.class).invoke(car, "property");
            sb.append("  property manager = ").append(pm == null ? "null" : pm.getClass().getName()).append('\n');
            if (pm != null) {
                // The list elements are CarPropertyConfig objects, and every accessor on them is
                // also looked up by name. Any reflection failure inside the loop ends this section
                // at the outer catch.
                List<?> props = (List<?>) pm.getClass().getMethod("getPropertyList").invoke(pm);
                sb.append("  全部屬性數: ").append(props.size()).append('\n');
                // 濾音效相關：CarPropertyConfig.getName() 含 audio/dsp/speaker/sound/volume/eq/bass/treble…
                Pattern key = Pattern.compile("(?i)audio|dsp|speaker|sound|volume|eq_|bass|treble|balance|fader|surround|amp|channel|zone");
                int hit = 0;
                for (Object cfg : props) {
                    // 反射取 CarPropertyConfig：getName()／getPropertyId()／getPropertyType()／getAreaType()
                    String nm = String.valueOf(cfg.getClass().getMethod("getName").invoke(cfg));
                    if (!key.matcher(nm).find()) continue;
                    Object id = cfg.getClass().getMethod("getPropertyId").invoke(cfg);
                    Object type = cfg.getClass().getMethod("getPropertyType").invoke(cfg);
                    Object area = cfg.getClass().getMethod("getAreaType").invoke(cfg);
                    String val;
                    try {
                        // 反射 CarPropertyManager.getProperty(int 屬性, int 區)：取第一個 2 參且首參型別為 int 的過載，以區 0（全域）讀
                        Method getProp = null;
                        // The overload search runs again for each matching property. getMethods
                        // includes inherited public methods, and the first two-argument overload
                        // with an int first parameter wins.
                        for (Method m : pm.getClass().getMethods()) {
                            if (m.getName().equals("getProperty") && m.getParameterTypes().length == 2
                                    && m.getParameterTypes()[0] == int.class) { getProp = m; break; }
                        }
                        // id is the boxed Integer from getPropertyId, and 0 is passed as the area.
                        // A missing overload gives the not-read marker, while an exception from
                        // the call gives the can't-read marker with the exception's simple class
                        // name.
                        val = getProp != null ? String.valueOf(getProp.invoke(pm, id, 0)) : "（未讀）";
                    } catch (Throwable e) { val = "（讀唔到：" + e.getClass().getSimpleName() + "）"; }
                    sb.append(String.format("  %s id=%s type=%s area=%s value=%s%n", nm, id, type, area, val));
                    hit++;
                }
                sb.append("  音效相關命中: ").append(hit).append('\n');
            }
            carClz.getMethod("disconnect").invoke(car);   // 讀完就斷開，唔好每次掃描都留低一條連線
        } catch (Throwable t) { sb.append("  ⚠️ CarProperty： ").append(t).append('\n'); }

        sb.append("--- ③ CarAudioManager zone／group ---\n");
        // manager writes its status into mgrErr. That text is copied into the report, trimmed of
        // its trailing newline, only when manager fails, so no success line appears in this
        // section.
        StringBuilder mgrErr = new StringBuilder();
        Object mgr = manager(ctx, mgrErr);
        if (mgr == null) {
            sb.append("  ").append(mgrErr.toString().trim()).append('\n');
        } else {
            // 反射掃 CarAudioManager 全部 zone/group 相關方法並嘗試無參呼叫
            for (Method m : mgr.getClass().getMethods()) {
                // Lower-casing before contains lets names with "Zone" or "GROUP" in any case pass
                // the filter.
                String n = m.getName().toLowerCase(Locale.US);
                if (!(n.contains("zone") || n.contains("group"))) continue;
                String val;
                try {
                    // Only zero-argument methods are invoked; the rest are listed with a marker.
                    // None of Object's public methods contains "zone" or "group", so they never
                    // appear. A failing invoke shows the wrapper's simple name,
                    // InvocationTargetException, not the underlying cause.
                    val = m.getParameterTypes().length == 0 ? String.valueOf(m.invoke(mgr)) : "(要參數)";
                } catch (Throwable t) { val = "(" + t.getClass().getSimpleName() + ")"; }
                sb.append("  ").append(m.getName()).append(" → ").append(val).append('\n');
            }
        }
    }

    // ===================================================================
    // 公用核心：取得管理器、權限、方法列舉、白名單包裝、呼叫。
    // ===================================================================

    /** 經 Car.createCar(ctx) → getCarManager("audio") 取得 CarAudioManager；結果或失敗原因寫入 sb。 */
    public static Object manager(Context ctx, StringBuilder sb) {
        try {
            // Class.forName throws ClassNotFoundException when android.car is not on the
            // classpath. That lands in the Throwable branch and is reported with ❌.
            Class<?> clz = Class.forName("android.car.Car");
            Object car = clz.getMethod("createCar", Context.class).invoke(null, ctx);
            if (car == null) {
                sb.append("❌ createCar() 回傳 null\n");
                return null;
            }
            Object audio = clz.getMethod("getCarManager", String.class).invoke(car, "audio");
            if (audio == null) {
                sb.append("❌ getCarManager(\"audio\") 回傳 null\n");
                return null;
            }
            sb.append("✅ CarAudioManager = ").append(audio.getClass().getName()).append('\n');
            return audio;
        } catch (InvocationTargetException ite) {
            sb.append("❌ ").append(ite.getCause()).append('\n');
        } catch (Throwable t) {
            sb.append("❌ ").append(t).append('\n');
        }
        return null;
    }

    /** 權限自查，每條權限 granted／denied。 */
    public static void perms(Context ctx, StringBuilder sb) {
        for (String p : PERMS) {
            boolean ok;
            // Any exception from checkSelfPermission counts as not granted, so every entry of
            // PERMS always gets a line.
            try { ok = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; } catch (Throwable e) { ok = false; }
            // The common prefix is stripped for display, so
            // android.car.permission.CAR_AUDIO_ROUTING prints as CAR_AUDIO_ROUTING.
            sb.append(ok ? "✅ " : "⛔ ").append(p.replace("android.car.permission.", "")).append('\n');
        }
    }

    /** 把管理器全部公開方法印清楚，分 setter／其他。 */
    public static void listMethods(Object mgr, StringBuilder sb) {
        // A null manager prints nothing, not even the headings.
        if (mgr == null) return;
        TreeSet<String> setters = new TreeSet<>();
        TreeSet<String> others = new TreeSet<>();
        // 反射掃全部公開方法列出名稱＋參數＋回傳（含父類）
        for (Class<?> c = mgr.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers())) continue;
                StringBuilder line = new StringBuilder();
                line.append("  ").append(m.getName()).append('(');
                Class<?>[] ps = m.getParameterTypes();
                for (int i = 0; i < ps.length; i++) { if (i > 0) line.append(", "); line.append(ps[i].getSimpleName()); }
                line.append(") → ").append(m.getReturnType().getSimpleName());
                // Lines go into TreeSets, so output is sorted. A method declared with identical
                // signature text in a subclass and its superclass appears once. Any name starting
                // with "set" counts as a setter.
                if (m.getName().startsWith("set")) setters.add(line.toString()); else others.add(line.toString());
            }
        }
        sb.append("【setter ").append(setters.size()).append(" 個】\n");
        for (String s : setters) sb.append(s).append('\n');
        sb.append("【其他 ").append(others.size()).append(" 個】\n");
        for (String s : others) sb.append(s).append('\n');
    }

    /** 依白名單找出 1～2 個數值參數的公開方法，包成 Op（同名只留第一個）。 */
    public static List<Op> ops(Object mgr) {
        List<Op> out = new ArrayList<>();
        if (mgr == null) return out;
        // The outer loop over WANT fixes the result order: ops come out in WANT order, not in
        // declaration order.
        for (String want : WANT) {
            // For each name the runtime class is searched before its superclasses, so an override
            // is met before the method it overrides.
            for (Class<?> c = mgr.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals(want) || !Modifier.isPublic(m.getModifiers())) continue;
                    Class<?>[] ps = m.getParameterTypes();
                    if (ps.length < 1 || ps.length > 2) continue;
                    boolean isf = false, ok = true;
                    // Every parameter must be float, int, short or byte; one long or boolean
                    // rejects the method. A single float parameter marks the Op isFloat.
                    for (Class<?> p : ps) {
                        if (p == float.class) isf = true;
                        else if (p != int.class && p != short.class && p != byte.class) ok = false;
                    }
                    if (!ok) continue;
                    // 同名只留一個（去重 setEQMode(int)/setEQMode(int,int) 等過載）
                    boolean dup = false;
                    // For example, if setEQMode(int) is kept first, a later setEQMode(int, int) is
                    // skipped. The '(' stops setBass from matching a kept setBassMidTreble.
                    // setEQMode and setEqMode differ in case, so both can be kept.
                    for (Op o : out) if (o.label().startsWith(m.getName() + "(")) { dup = true; break; }
                    if (!dup) out.add(new Op(m.getName(), ps.length, isf, m));
                }
            }
        }
        return out;
    }

    /** 呼叫單個 Op，前後以同名 getter 讀值作對照，回傳結果訊息。 */
    public static String call(Object mgr, Op op, float v) {
        if (mgr == null || op == null) return "未連到車機音效介面";
        Object[] args = new Object[op.argc];
        // 逐個參數照型別傳：反射唔會把 Float 轉成 int，亦唔會把 Integer 收窄成 short／byte
        Class<?>[] ps = op.m.getParameterTypes();
        // Every argument gets the same v. Math.round(float) yields an int, which is then cast for
        // short and byte parameters. With v = 3.6, an int parameter gets 4, a float parameter gets
        // 3.6f, and a two-int op receives (4, 4). Values outside a byte wrap on the cast: 200
        // becomes -56.
        for (int i = 0; i < op.argc; i++) args[i] = ps[i] == float.class ? Float.valueOf(v) : ps[i] == short.class ? (Object) (short) Math.round(v)
                : ps[i] == byte.class ? (Object) (byte) Math.round(v) : (Object) Math.round(v);
        // The ^ anchor swaps only a leading "set", for example setBalance → getBalance.
        String getter = op.name.replaceFirst("^set", "get");
        // before is null only when no zero-argument getter exists or reading it throws. A getter
        // that returns null gives the string "null", which is still printed.
        String before = read(mgr, getter);
        try {
            // Failures from setAccessible, or from invoke with mismatched arguments, fall to the
            // last catch.
            op.m.setAccessible(true);
            Object r = op.m.invoke(mgr, args);
            String after = read(mgr, getter);
            // r is the setter's return value; a void method yields null, printed as "null".
            return "✅ " + op.name + Arrays.toString(args) + " → " + r
                    + (before == null ? "" : "　（" + getter + " " + before + "→" + after + "）");
        } catch (InvocationTargetException ite) {
            // getCause can be null, in which case the wrapper itself is reported. A
            // SecurityException thrown inside the setter gets its own permission-denied message.
            Throwable c = ite.getCause() == null ? ite : ite.getCause();
            if (c instanceof SecurityException) return "⛔ 權限被拒：" + c.getMessage();
            return "⚠️ " + c.getClass().getSimpleName() + "：" + c.getMessage();
        } catch (Throwable t) {
            return "⚠️ " + t.getClass().getSimpleName() + "：" + t.getMessage();
        }
    }

    /** 以同名無參 getter 讀值；找不到或失敗回 null。 */
    private static String read(Object mgr, String getterName) {
        try {
            // Takes the first zero-argument method with that name, searching the subclass first.
            // If that one throws, the method returns null instead of trying further matches.
            for (Class<?> c = mgr.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(getterName) && m.getParameterTypes().length == 0) {
                        m.setAccessible(true);
                        return String.valueOf(m.invoke(mgr));
                    }
                }
            }
        } catch (Throwable ignore) { }
        return null;
    }

}
