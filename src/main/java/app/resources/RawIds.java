package app.resources;

/**
 * The raw type prefix is 0x7f0f. Raw resources are opened as streams rather than parsed, so the
 * caller must close what it opens.
 */
public abstract class RawIds {
	public static int raw_7f0f0001 = 0x7f0f0001;

	/** Raw sounds read by name. */
	public static int shutter = R.raw.shutter;
	public static int tick = R.raw.tick;
}
