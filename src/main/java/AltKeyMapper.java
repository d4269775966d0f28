//Alternative key mapping that is used for Motorola devices
public final class AltKeyMapper extends Platform
{
    public final int mapKey(int keyCode)
    {
        switch (keyCode)
        {
        // These device codes are translated to the shared codes used elsewhere; anything not
        // listed falls through to the default mapping.
        case -11:
        case -21:
        case 21:
            return -6;
        case -10:
        case -20:
            return -5;
        case 22:
        case -22:
            return -7;
        case -1:
            return -1;
        case -2:
            return -3;
        case -5:
            return -4;
        case -6:
            return -2;
        }
        return super.mapKey(keyCode);
    }
}
