public interface FileChooserListener
{
    /**
     * Called with the chosen path ("" when cancelled), the context and the tag the browser was
     * given.
     */
    void FileChosen(String path, Object context, String tag);
}
