//Callback interface for list updates and errors
public interface StatusListener
{
    //Adds an item to the list
    void addItem(Packet message);
    
    //Removes the item described by the packet from the list
    void removeItem(Packet message);
    
    //Refreshes the list
    void refresh2();

    //Displays an error
    void showError(Exception error);
}
