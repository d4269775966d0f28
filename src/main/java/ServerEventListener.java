/**
 * Receives the server's replies and pushed events. Methods ending in Answer report the outcome of
 * a request, most with a result flag and error text; AddContactAnswer and AuthorizeAnswer also
 * carry a done flag, and user and chatroom searches arrive one entry per call, closed by
 * EndOfUsersSearch or EndOfChatroomsSearch. The rest are events raised by others or by the link:
 * messages, room entry and exit, calls, file transfers tracked by file id, connection and user
 * status changes, audio buffers and recording permission, logout and server exceptions.
 */
public interface ServerEventListener
{
    void CreateUserAnswer(boolean result, String error);
    void AddContactAnswer(String contact, int status, boolean blocked, boolean done, String error);
    void DeleteContactAnswer(String contact, boolean result, String error);
    void AuthorizeAnswer(boolean result, boolean done, String error);
    void CallAnswer(boolean result, String error);
    /**
     * One contact per call, with its presence status and whether it is blocked.
     */
    void GetAllContactsAnswer(String contact, int status, boolean blocked);
    void CreateRoomAnswer(String room, boolean result, String error);
    void EnterRoomAnswer(String room, boolean result, String error);
    void LeaveRoomAnswer(String room, boolean result, String error);
    void MessageReceived(String author, String message);
    void RoomMessageReceived(String author, String room, String message);
    void RoomEntered(String room, String user);
    void RoomLeft(String room, String user);
    void Calling(String caller);
    void CallEnded(String peer);
    void Logout();
    void ServerException(Exception error);
    void FileIncome(String sender, String fileName, int fileSize, Integer fileId);
    void FileCanceled(Integer fileId);
    void FileEnd(Integer fileId);
    void FileProgress(Integer fileId);
    void ConnectionStatusChanged(int status);
    void AudioBufferReceived();
    void ChangePasswordAnswer(boolean result, String error);
    void MessageSent();
    void SearchUsersAnswer(String user, int status);
    void EndOfUsersSearch();
    void GetProfileAnswer(String user, CallLogEntry profile, boolean result, String error);
    void GetImageAnswer(boolean result, String error, String user, byte[] data, int width, int height);
    void SetImageAnswer(boolean result, String error);
    void UserConnectionChanged(String user, int status);
    void SearchChatroomsAnswer(String room, int users);
    void EndOfChatroomsSearch();
    void CanRecordAudio(boolean record);
    /**
     * The flag is the server's second argument: for AddedToContacts, whether the sender is in this
     * user's contacts already.
     */
    void AddedToContacts(String user, boolean added);
    void DeletedFromContacts(String user, boolean deleted);
}
