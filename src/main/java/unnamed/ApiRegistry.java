package unnamed;

/**
 * Static registry for the APIs used to report view actions.
 */
@Deprecated
public final class ApiRegistry {
    /**
     * The API added to the activity's API client.
     */
    public static final ApiMethod<Object> primaryApi = ApiMethods.API;

    /**
     * Refers to the same ApiMethods.API value as primaryApi.
     */
    public static final ApiMethod<Object> secondaryApi = ApiMethods.API;

    /**
     * Starts and ends view actions.
     */
    public static final ActionApi actionApi = new ActionApiImpl();
}
