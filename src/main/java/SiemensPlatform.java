//Platform used on Siemens devices; uses the default key mapping
public final class SiemensPlatform extends Platform
{
}
