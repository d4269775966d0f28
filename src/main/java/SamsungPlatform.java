//Platform used on Samsung devices; uses the default key mapping
public final class SamsungPlatform extends Platform
{
}
