/**
 * Callbacks for a response: a command with its flag, or a reply.
 */
public interface ResponseListener
{
    void Command(boolean action, Object context);
    void Reply(String sender);
}
