/*
 * Holds a wall and cursor palette with spot sizes: built-in defaults of ten wall and four cursor
 * entries, replaceable by load from a stream. getWallSpots and getCursorSpots build fresh TSpot
 * arrays from the current sizes and colours, up to the stored counts.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TMapColorData
{
	private int[] wallColors = {
			0x00ffff00,
			0x00f8f800,
			0x00f0f000,
			0x00e8e800,
			0x00e0e000,
			0x00d8d800,
			0x00d0d000,
			0x00c8c800,
			0x00c0c000,
			0x00b8b800 
};
	private int wallColorsSize;
	  
	private int[] cursorSizes  = { 15, 13,  11,  13 };  
	private int[] cursorColors = { 0xff0000, 0xc04040, 0x808080, 0xc04040 };
	private int cursorColorsSize;
	private String name;
	private int[] wallSizes = {11, 11, 9, 9, 9, 7, 7, 7, 7, 5}; 	

	public TMapColorData()
	{
		// The counts match the default arrays' lengths; the getters loop over these counts, not
		// over the arrays.
		wallColorsSize = 10;
		cursorColorsSize = 4;
		name = "default";
	} 
	public TSpot[] getCursorSpots()
	{
		TSpot[]  cursorSpots = new TSpot[cursorColorsSize];
		for(int i = 0; i < cursorColorsSize; i++ )
			cursorSpots[i] = new TSpot(cursorSizes[i],cursorColors[i]);
		return cursorSpots;
	}
	public int getCursorColorsSize()
	{
		return cursorColorsSize;
	}
	public String getName()
	{
		return name;
	}
	public int getWallColorsSize()
	{
		return wallColorsSize;		
	}
	public TSpot[] getWallSpots()
	{
		TSpot[] wallSpots = new TSpot[wallColorsSize];
		for(int i = 0; i < wallColorsSize; i++ )
			wallSpots[i] = new TSpot(wallSizes[i],wallColors[i]);
		return wallSpots;		
	}
	/**
	 * Stream layout: wall count and cursor count as unsigned bytes, then the wall entries, then
	 * the cursor entries; name is not read.
	 */
	public void load(DataInputStream is) throws IOException
	{
		wallColorsSize = is.readUnsignedByte();
		cursorColorsSize = is.readUnsignedByte();
		wallSizes = new int[wallColorsSize];
		wallColors = new int[wallColorsSize];
		readColors(is, wallSizes, wallColors);
		cursorSizes = new int[cursorColorsSize];
		cursorColors = new int[cursorColorsSize];
		readColors(is, cursorSizes, cursorColors);
	}
	// each colour as in a map file: the spot size in the top byte
	private void readColors(DataInputStream is, int[] sizes, int[] colors) throws IOException
	{
		for(int i = 0; i < colors.length; i++ ) {
			int color = is.readInt();
			// For example, 0x0Bffff00 gives size 11 and colour 0xffff00.
			sizes[i] = color >>> 24;
			colors[i] = color & 0xffffff;
		}
	}
}
