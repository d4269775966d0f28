public interface AuthorizeListener
{
    /**
     * Carries the mode (0 exit, 1 sign in, 2 sign up) and the user's name and password.
     */
    void Authorize(int mode, String username, String password);
}
