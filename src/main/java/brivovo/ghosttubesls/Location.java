package brivovo.ghosttubesls;

/**
 * A location whose posts CommunityFragment lists ("/location/{id}/posts").
 */
public class Location
{
    /**
     * Put into the posts path as it stands; null until set.
     */
    public String id;
}
