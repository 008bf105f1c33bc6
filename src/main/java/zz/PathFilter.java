package zz;

/**
 * Decides whether a relative, {@code /}-separated path may be scanned or recorded.
 */
public interface PathFilter
{

    /**
     * @param path The relative path, using {@code /} as separator.
     * @return {@code true} if the path is accepted, {@code false} if it is refused.
     */
    boolean accept( String path );

    /**
     * @return The name of this filter, recorded as the reason when it refuses a path.
     */
    String getName();

}
