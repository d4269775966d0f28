/**
 * Picks one platform object per run and maps device key codes to a common set. getInstance detects
 * the platform on its first call and keeps it. Detection checks the microedition.platform property
 * for vendor names first, then probes for vendor classes with Class.forName, where the first class
 * found decides the result. If nothing matches, a plain Platform is used. Subclasses may override
 * mapKey. The base version folds 10 into -5 and 8 into -8 and returns every other code unchanged.
 */
public class Platform
{
    private static Platform instance;

    protected Platform()
    {
    }

    public static Platform getInstance()
    {
        if (instance == null)
            instance = detectPlatform();
        return instance;
    }

    private static Platform detectPlatform()
    {
        try
        {
            String platform = System.getProperty("microedition.platform");
            // If the property is missing, indexOf throws on null; the catch swallows this and
            // class probing continues.
            if (platform.indexOf("Nokia") != -1)
                return new KeyMapping();
            if (platform.indexOf("SonyEricsson") != -1)
                return new SonyEricssonPlatform();
        }
        catch (Throwable ex) { }

        // Each probe catches Throwable, so a missing class or a linkage error just moves on to the
        // next probe.
        try { Class.forName("com.samsung.util.Vibration"); return new SamsungPlatform(); } catch(Throwable ex) { }
        try { Class.forName("com.motorola.multimedia.Vibrator"); return new AltKeyMapper(); } catch(Throwable ex) { }
        try { Class.forName("com.motorola.graphics.j3d.Effect3D"); return new AltKeyMapper(); } catch(Throwable ex) { }

        try { Class.forName("com.motorola.multimedia.Lighting"); return new AltKeyMapper(); } catch(Throwable ex) { }
        try { Class.forName("com.motorola.multimedia.FunLight"); return new AltKeyMapper(); } catch(Throwable ex) { }

        try { Class.forName("com.siemens.mp.io.File"); return new SiemensPlatform(); } catch(Throwable ex) { }
        try { Class.forName("mmpp.media.MediaPlayer"); return new MmppPlatform(); } catch(Throwable ex) { }
        try { Class.forName("mmpp.phone.Phone"); return new MmppPlatform(); } catch(Throwable ex) { }
        try { Class.forName("mmpp.lang.MathFP"); return new MmppPlatform(); } catch(Throwable ex) { }
        try { Class.forName("mmpp.media.BackLight"); return new MmppPlatform(); } catch(Throwable ex) { }

        return new Platform();
    }

    //Normalizes device specific key codes to a common set of codes
    public int mapKey(int keyCode)
    {
        switch (keyCode)
        {
        case 10:
        case -5: return -5;
        case -8:
        case 8: return -8;
        case -4: return -4;
        case -3: return -3;
        case -2: return -2;
        case -1: return -1;
        case -6: return -6;
        case -7: return -7;
        }

        return keyCode;
    }
}
