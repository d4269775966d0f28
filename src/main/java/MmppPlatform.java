//Platform used on MMPP devices; uses the default key mapping
public final class MmppPlatform extends Platform
{
}
