/*
 * On each refresh, sends a ping when more than 60000 ms have passed since
 * session.lastReceivedTime.
 */
import java.util.Date;

final class SessionTimeoutChecker implements Refreshable {
    private final ChatClient session;

    SessionTimeoutChecker(ChatClient session)
    {
        this.session = session;
    }

    public final void refresh()
    {
        if ((new Date()).getTime() - session.lastReceivedTime > 60000L)
        {
            session.sendPing();
        }
    }
}
