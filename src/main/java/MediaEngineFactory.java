/**
 * Chooses the audio engine implementation for the current device.
 */
public final class MediaEngineFactory
{
    /**
     * Cached model code; 0 is also the starting value, so the platform property is checked
     * whenever the code is still 0.
     */
    private static int platformCode = 0;

    public static VoiceChannel createEngine(PlayerListener2 listener)
    {

        String platform;

        if (platformCode == 0)
        {
            platform = System.getProperty("microedition.platform");

            if (platform.startsWith("SonyEricssonK550"))
            {
                platformCode = 0;
            }
            else if (platform.startsWith("SonyEricssonK575"))
            {
                platformCode = 1;
            }
            else
            {
                platformCode = 99;
            }
        }

        // Codes 0 and 1 get Recorder; the 99 of any other model falls through to AudioRecorder.
        switch (platformCode)
        {
        case 0:
            return new Recorder(listener);
        case 1:
            return new Recorder(listener);
        }

        //default if unknown model
        return new AudioRecorder(listener);
    }

    public static String getCaptureLocator(String encoding)
    {
        String locator = "capture://audio";

        String ca = System.getProperty("supports.audio.capture");
        // A device that doesn't define the property can't capture either.
        if (!"true".equals(ca))
        {
            return locator;
        }

        String audioenc = System.getProperty("audio.encodings");
        String[] encList = ChatClient.split(audioenc, " ");

        for (int n = 0; n < encList.length; n++)
        {
            String check = encList[n];
            if (check.endsWith(encoding))
            {
                locator += "?" + check;
                break;
            }
        }

        return locator;
    }
}
