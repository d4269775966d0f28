/*
 * Stand-in for the device's MMAPI RecordControl, which MicroEmulator 2.0.4 lacks
 * (microemu-jsr-135 is not served). Only the members AudioRecorder and Recorder call.
 * No player on this host hands one out, so no voice is captured.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

public interface RecordControl
{
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit();
}
