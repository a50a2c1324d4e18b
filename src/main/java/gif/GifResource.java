package gif;

/** The resource class of an animated GIF: the page gets its bytes as they were fetched. */
public final class GifResource {
}
