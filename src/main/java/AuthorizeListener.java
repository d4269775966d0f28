public interface AuthorizeListener
{
    /**
     * Carries the language id and the user's email and password.
     */
    void Authorize(int langId, String email, String password);
}
