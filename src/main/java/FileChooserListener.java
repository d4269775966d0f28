public interface FileChooserListener
{
    /**
     * Called with the chosen root, the drive list and the file name.
     */
    void FileChosen(String root, Object driveList, String fileName);
}
