//Callback interface for the packets of a link, its end and its errors
public interface StatusListener
{
    //Handles a packet read from the link
    void onPacketReceived(Packet message);
    
    //Called once the packet has been written to the link
    void onPacketSent(Packet message);
    
    //Called when the reader stops, on every path
    void onReaderEnded();

    //Reports an error of the link's reader or writer
    void onLinkError(Exception error);
}
