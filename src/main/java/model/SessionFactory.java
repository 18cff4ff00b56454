package model;

/**
 * SessionFactory hands out the program's one session manager
 */
public class SessionFactory {
    private static SessionManager sessionManager;

    private SessionFactory() {}

    /**
     * Get the session manager, made on the first call
     * @return the session manager
     */
    public static synchronized SessionManager getSessionManager() {
        // The method is synchronized, so threads racing the first call still share one manager.
        if (sessionManager == null) sessionManager = new SessionManager();
        return sessionManager;
    }
}
