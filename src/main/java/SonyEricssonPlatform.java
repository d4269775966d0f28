//Platform used on Sony Ericsson devices; uses the default key mapping
public final class SonyEricssonPlatform extends Platform
{
}
