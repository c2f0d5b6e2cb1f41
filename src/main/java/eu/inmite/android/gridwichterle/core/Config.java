package eu.inmite.android.gridwichterle.core;

/**
 * The look of the grid overlay that DrawView draws: its line colour and cell side (dp).
 */
public class Config {

	private static final Config sInstance = new Config();

	/** Half-transparent red, visible over most screens. */
	private int mColor = 0x80ff0000;

	private int mGridSideSize = 8;

	public static Config getInstance() {
		return sInstance;
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * The side of a grid cell in dp.
	 */
	public int getGridSideSize() {
		return mGridSideSize;
	}
}
