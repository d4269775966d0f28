public interface ServerEventListener
{
    /**
     * Answers from the server for requests made earlier; error strings describe failures when
     * result is false.
     */
    void CreateUserAnswer(boolean result, String error);
    void AddContactAnswer(String email, int id, boolean result, boolean authorized, String error);
    void DeleteContactAnswer(String email, boolean result, String error);
    void AuthorizeAnswer(boolean result, boolean authorized, String error);
    void CallAnswer(boolean authorize, String email);
    /**
     * requestComplete and initializing tell the receiver whether more contact data is still to
     * come.
     */
    void GetAllContactsAnswer(String data, int requestComplete, boolean initializing);
    void CreateRoomAnswer(String room, boolean authorize, String email);
    void EnterRoomAnswer(String room, boolean authorize, String email);
    void LeaveRoomAnswer(String room, boolean authorize, String email);
    void MessageReceived(String message, String email);
    void RoomMessageReceived(String message, String email, String email2);
    void RoomEntered(String room, String email);
    void RoomLeft(String room, String email);
    void Calling(String email);
    void CallEnded(String email);
    void Logout();
    void ServerException(Exception error);
    void FileIncome(String email, String fileName, int fileSize, Integer fileId);
    void FileCanceled(Integer fileId);
    void FileEnd(Integer fileId);
    void FileProgress(Integer fileId);
    /**
     * The status value is passed through from the connection.
     */
    void ConnectionStatusChanged(int status);
    void AudioBufferReceived();
    void ChangePasswordAnswer(boolean result, String error);
    void MessageSent();
    void SearchUsersAnswer(String data, int userCount);
    void EndOfUsersSearch();
    void GetProfileAnswer(String email, CallLogEntry contact, boolean showModeration, String moder);
    void GetImageAnswer(boolean moderate, String moder, String email, byte[] data, int len, int type);
    void SetImageAnswer(boolean result, String error);
    void UserConnectionChanged(String email, int status);
    void SearchChatroomsAnswer(String data, int chatroomCount);
    void EndOfChatroomsSearch();
    void CanRecordAudio(boolean record);
    /**
     * The webserver flag tells whether the change came from the web server.
     */
    void AddedToContacts(String sourceEmail, boolean webserver);
    void DeletedFromContacts(String sourceEmail, boolean webserver);
}
