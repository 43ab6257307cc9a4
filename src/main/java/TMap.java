/**
 * Renders a ring-shaped maze into a pixel buffer and moves a cursor through it; map cells are
 * addressed by circle and frame (angular sector), and the screen shows screenDepth concentric
 * rings whose radii shrink with index. Callers run setScreen and setMap, then prepare, which
 * builds the radius, angle and boundary tables, then draw. draw traces each ring with a midpoint
 * circle walk and records where frames end, then joins those points into vertical walls and places
 * the cursor and way marks. Moves test walls through checkMap at the fixed screen cell
 * startCircle/startFrame, shift the current indices and set TRACK_WAY on the cell reached.
 */
public class TMap
{
	/**
	 * Bit flags held in each mapData cell; checkMap also reports END_OF_MAP for circles outside
	 * the map, so a mask may include it.
	 */
	public static final int VERTICAL_WALL   = 1;
	public static final int HORIZONTAL_WALL = 2;
	public static final int TRACK_WAY       = 4;
	public static final int RIGHT_WAY       = 8;
	public static final int END_OF_MAP      = 16;
	
	/**
	 * Start angle in degrees of each frame, 360*i/mapWidth, with one extra entry equal to 360 so
	 * frame k's end is frames[k+1].
	 */
	private int[] frames;
	/**
	 * Per ring, the point where each frame ends and the next starts: offsets from the centre here
	 * and in framesY, and the matching screenData index in framesPos; the first pass of draw fills
	 * them and the second reads them.
	 */
	private int[][] framesX;
	private int[][] framesY;
	private int[][] framesPos;
	/**
	 * Per ring, the last step of the circle walk that falls within each whole degree, counted
	 * clockwise from the top; draw compares its own step count against these.
	 */
	private int[][] angles;
	private int[] screenPerspective;
	/**
	 * Set only by moveUp, once the cursor steps past the outermost map circle.
	 */
	private boolean solved = false;
	
	private int[] screenData;
	private int screenWidth;
	private int screenHeight;
	private byte mapData[][];
	private int mapWidth;
	private int mapDepth;
	/**
	 * Screen ring and frame where the cursor sits; checkMap maps screen cells to map cells by
	 * offsetting from these with curCircleIndex and curFrameIndex, so the view scrolls around the
	 * cursor.
	 */
	private int startCircle;
	private int startFrame;
	
	private int perspectiveLevel;
	private int perspectiveDepth;
	private int screenDepth;

	private int leftBorder;
	private int rightBorder;
	private int topBorder;
	private int bottomBorder;
	private int screenCenterX;
	private int screenCenterY;

	private int[] frameDepths;
	private int[] radiuses;
	private int[] mapToScreen;
	
	private TSpot[] wallSpots;
	private TSpot[] cursorSpots;
	/**
	 * Cursor spot in use; draw advances it once per call and wraps to 0, which animates the
	 * cursor.
	 */
	private int currentCursorSpot;
	private int curCircleIndex;
	private int curFrameIndex;
	private int cursorPos;
	
	private TSpot[] rightWaySpots;
	private TSpot[] trackWaySpots;
	private boolean rightWayEn;
	private boolean trackWayEn;
	private int screenPosX;
	private int screenPosY;
	
	
	/**
	 * Returns whether the map cell shown at a screen ring and frame has any bit of mask. Frames
	 * wrap: mapWidth 16, startFrame 2, curFrameIndex 0 and frame 0 give -2, then 14.
	 */
	private boolean checkMap(int circle, int frame, int mask) {
		int frameIndex = frame - startFrame + curFrameIndex;

		// Two wrap steps accept offsets down to minus twice mapWidth; one subtraction covers the
		// top.
		if (frameIndex < 0) frameIndex = mapWidth + frameIndex;
		if (frameIndex < 0) frameIndex = mapWidth + frameIndex;
		if (frameIndex >= mapWidth) frameIndex -= mapWidth;
		
		int circleIndex = circle - startCircle + curCircleIndex;
		// Circles outside the map read as END_OF_MAP, so a mask with only wall bits is false
		// there.
		byte cell = END_OF_MAP;
		if ((circleIndex >= 0) && (circleIndex < mapDepth)) {
			cell = mapData[circleIndex][frameIndex];
		}
		return (cell & mask) != 0;
	}
	
	/**
	 * Pads a spot array to screenDepth by repeating its last spot so draw can index it by ring:
	 * three spots with screenDepth 5 give s0, s1, s2, s2, s2. Longer arrays are returned
	 * unchanged.
	 */
	private TSpot[] checkSpots(TSpot[] src) {
		if (src.length < screenDepth) {
			TSpot[] result = new TSpot[screenDepth];
			for (int i = 0; i < screenDepth; i++) {
				if (i < src.length)
					result[i] = src[i];
					else result[i] = src[src.length - 1];
			}
			return result;
		} else return src;
	}
	/**
	 * Rising thresholds for (x<<8)/y, one per degree 0 to 90; prepare takes the first entry above
	 * the ratio, and the final very large entry ends the search for the steepest points.
	 */
	private static final int[] tan = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 45, 49, 54, 59, 63,
68, 73, 78, 83, 88, 93, 98, 103,
108, 113, 119, 124, 130, 136, 141, 147,
153, 159, 166, 172, 179, 185, 192, 200,
207, 214, 222, 230, 238, 247, 255, 265,
274, 284, 294, 305, 316, 327, 339, 352,
365, 379, 394, 409, 426, 443, 461, 481,
502, 524, 548, 574, 603, 633, 666, 703,
743, 787, 837, 892, 955, 1026, 1108, 1204,
1317, 1451, 1616, 1821, 2084, 2435, 2926, 3660,
4884, 7330, 14666,
16777215};

	
	
	/**
	 * Clears and repaints the buffer and returns it. The first pass walks each ring in four
	 * quarter arcs clockwise from the top; the second needs the frame points that pass stores, so
	 * the order must stay.
	 */
	public int[] draw() {
		int x, y, d, p, i, m, t;
		for (i = 0; i < screenData.length; i++)
			screenData[i] = 0x0;			// lets clear the screen
		
		for (int circleIndex = 0; circleIndex < screenDepth; circleIndex++) {
			// These three carry on across the four arcs of one ring, so they are reset only here.
			int angleIndex = 0;
			int framesIndex = 0;
			int currentAngle = 0;
			
			// right, up
			x = 0;
			y = radiuses[circleIndex];
			d = 2 - (y << 1);
			p = ((screenCenterY - y) * screenWidth) + screenCenterX;
			// Entry mapWidth-1 is the end of the last frame, the top point at 360 degrees, so it
			// is seeded before the walk.
			framesX[circleIndex][mapWidth - 1] = x;		// the last frame ends where the first begins
			framesY[circleIndex][mapWidth - 1] = -y;
			framesPos[circleIndex][mapWidth - 1] = p;
			m = rightBorder - screenCenterX;			// right border
			// m and t are centre-to-border distances, so clipping works on offsets; in this arc x
			// is horizontal and y vertical.
			t = screenCenterY - topBorder;
			while (y >= 0) {
				while (angleIndex < 400 && angles[circleIndex][angleIndex] < currentAngle) angleIndex++;
				// currentAngle counts steps exactly as prepare did, so angleIndex is the degree
				// reached; once it exceeds the next frame's start angle this pixel closes frame
				// framesIndex. With mapWidth 8, frame 0 closes when angleIndex reaches 46.
				if (frames[framesIndex + 1] < angleIndex) {
					framesX[circleIndex][framesIndex] = x;
					framesY[circleIndex][framesIndex] = -y;
					framesPos[circleIndex][framesIndex] = p;
					framesIndex++;
				}
				// Horizontal walls are the arc itself: each pixel belongs to framesIndex's cell
				// and is plotted only inside the border rectangle.
				if ((x <= m) && (y <= t)) {
					if (checkMap(circleIndex, framesIndex, HORIZONTAL_WALL))
						wallSpots[circleIndex].draw(screenData, screenWidth, p);
				}

				// check next pixel:
				currentAngle++;
				// Midpoint step: d + y << 1 parses as (d + y) << 1; the branches move along x
				// only, along y only, or diagonally, and p follows (x right, y down a row).
				if ((d < 0) && ((d + y << 1) - 1 <= 0))		{ x++; d += (x << 1) + 1; p++; }
				else if ((d > 0) && ((d - x << 1) - 1 > 0)) { y--; d += 1 - (y << 1); p += screenWidth; }
				else										{ x++; d += (x - y) << 1; y--; p++; p += screenWidth; }
			}

			// right, down
			x = 0;
			y = radiuses[circleIndex];
			d = 2 - (y << 1);
			// Second arc starts at the rightmost point; x runs down the screen and y is the
			// horizontal offset, so the point stored is (y, x) and the clip test swaps m and t.
			p = (screenCenterY * screenWidth) + screenCenterX + y;
			m = rightBorder - screenCenterX;		// right border
			t = bottomBorder - screenCenterY;		// bottom border
			while (y >= 0) {
				while (angleIndex < 400 && angles[circleIndex][angleIndex] < currentAngle) angleIndex++;
				if (frames[framesIndex + 1] < angleIndex) {
					framesX[circleIndex][framesIndex] = y;
					framesY[circleIndex][framesIndex] = x;
					framesPos[circleIndex][framesIndex] = p;
					framesIndex++;
				}
				if ((x <= t) && (y <= m)) {
					if (checkMap(circleIndex, framesIndex, HORIZONTAL_WALL))
						wallSpots[circleIndex].draw(screenData, screenWidth, p);
				}

				// check next pixel:
				currentAngle++;
				if ((d < 0) && ((d + y << 1) - 1 <= 0))		{ x++; d += (x << 1) + 1; p += screenWidth; }
				else if ((d > 0) && ((d - x << 1) - 1 > 0))	{ y--; d += 1 - (y << 1); p--;}
				else										{ x++; d += (x - y) << 1; y--; p += screenWidth; p--; }
			}

			// left, down
			x = 0;
			y = radiuses[circleIndex];
			d = 2 - (y << 1);
			// Third arc starts at the bottom point; x runs left and y upward, giving offsets (-x,
			// y).
			p = ((screenCenterY + y) * screenWidth) + screenCenterX;
			m = screenCenterX - leftBorder;			// left border
			t = bottomBorder - screenCenterY;		// bottom border			
			while (y >= 0) {
				while (angleIndex < 400 && angles[circleIndex][angleIndex] < currentAngle) angleIndex++;
				if (frames[framesIndex + 1] < angleIndex) {
					framesX[circleIndex][framesIndex] = -x;
					framesY[circleIndex][framesIndex] = y;
					framesPos[circleIndex][framesIndex] = p;
					framesIndex++;
				}
				if ((x <= m) && (y <= t)) {
					if (checkMap(circleIndex, framesIndex, HORIZONTAL_WALL))
						wallSpots[circleIndex].draw(screenData, screenWidth, p);
				}

				// check next pixel:
				currentAngle++;
				if ((d < 0) && ((d + y << 1) - 1 <= 0))		{ x++; d += (x << 1) + 1; p--; }
				else if ((d > 0) && ((d - x << 1) - 1 > 0)) { y--; d += 1 - (y << 1); p -= screenWidth;}
				else										{ x++; d += (x - y) << 1; y--; p--; p -= screenWidth;}
			}

			// left, up
			x = 0;
			y = radiuses[circleIndex];
			d = 2 - (y << 1);
			// Fourth arc starts at the leftmost point and climbs back to the top; x runs up and y
			// right, giving offsets (-y, -x).
			p = (screenCenterY * screenWidth) + screenCenterX - y;
			m = screenCenterX - leftBorder;			// left border
			t = screenCenterY - topBorder;			// "top" border
			while (y >= 0) {
				while (angleIndex < 400 && angles[circleIndex][angleIndex] < currentAngle) angleIndex++;
				if (frames[framesIndex + 1] < angleIndex) {
					framesX[circleIndex][framesIndex] = -y;
					framesY[circleIndex][framesIndex] = -x;
					framesPos[circleIndex][framesIndex] = p;
					framesIndex++;
				}
				if ((x <= t) && (y <= m)) {
					if (checkMap(circleIndex, framesIndex, HORIZONTAL_WALL))
						wallSpots[circleIndex].draw(screenData, screenWidth, p);
				}

				// check next pixel:
				currentAngle++;
				if ((d < 0) && ((d + y << 1) - 1 <= 0))		{ x++; d += (x << 1) + 1; p -= screenWidth; }
				else if ((d > 0) && ((d - x << 1) - 1 > 0))	{ y--; d += 1 - (y << 1); p++;}
				else										{ x++; d += (x - y) << 1; y--; p -= screenWidth; p++; }
			}
		}
	
		// A cell spans ring c and the next, smaller ring, so the last ring opens no cells.
		for (int circleIndex = 0; circleIndex < (screenDepth - 1); circleIndex++) {
			for (int framesIndex = 0; framesIndex < mapWidth; framesIndex++) {
				int x1, x2, y1, y2;
				// Frame k's vertical wall is the radial segment between its end points on ring c
				// and ring c+1, drawn with Bresenham's line algorithm on p while x1 and y1 follow
				// for clipping.
				if (checkMap(circleIndex, framesIndex, VERTICAL_WALL)) {
					// get 2 points
					int delta, stepP, stepX, stepY;
					int deltaX, deltaY, wall, exch;
					
					x1 = framesX[circleIndex][framesIndex] + screenCenterX;
					x2 = framesX[circleIndex + 1][framesIndex] + screenCenterX;
					if(x1 < x2) {
						stepX = 1;
						deltaX = x2 - x1;
					} else { 
						stepX = -1;
						deltaX = x1 - x2;
					}
					y1 = framesY[circleIndex][framesIndex] + screenCenterY;
					y2 = framesY[circleIndex + 1][framesIndex] + screenCenterY;
					if(y1 < y2) {
						stepY = 1;
						stepP = screenWidth;
						deltaY = y2 - y1;
					} else {
						stepY = -1;
						stepP = -screenWidth;
						deltaY = y1 - y2;
					}
					wall = 0;
					d = deltaY;
					exch = 0;
					p = framesPos[circleIndex][framesIndex];
					
					// For steep lines the deltas swap without a temporary (3 and 7 become 10 and
					// 3, then 7 and 3) and exch makes y the major axis.
					if(deltaY > deltaX) {
						deltaX = deltaX + deltaY;
						deltaY = deltaX - deltaY;
						deltaX = deltaX - deltaY;
						exch = 1;
					} 
					{
						// The error starts at 2*minor - major; each of the major-length steps
						// takes a minor step whenever d is non-negative.
						d = (deltaY << 1) - deltaX;
						for(delta = 0; delta < deltaX; delta++)
						{
							if(x1 >= leftBorder && x1 <= rightBorder && y1 >= topBorder && y1 <= bottomBorder) {
								if(p < 0) 
									System.out.println(x1 + "(" + screenCenterX + "," + framesX[circleIndex][framesIndex] + ")," + y1 + "(" + screenCenterY +
												"," + framesY[circleIndex][framesIndex] + ")," + p + "," + delta + ",circle=" + circleIndex + 
												",frame="+framesIndex);
								wallSpots[circleIndex].draw(screenData, screenWidth, p);
							}
							if(d >= 0) {
						        if(exch == 1) { p += stepX; x1 += stepX; }
						        else { p += stepP; y1 += stepY; }
						        d -= deltaX << 1;
						    }
							if(exch == 1) { p += stepP; y1 += stepY; }
					        else { p += stepX; x1 += stepX; }
					        d += deltaY << 1;
					    }
					}
				}
				
				// output objects: 
				//    - current cursor position (the only animated thing on map) 
				//    - track way
				//    - right way spot
				if ((circleIndex == startCircle) && (framesIndex == startFrame)) {
					// The cursor is centred between the cell's end point on this ring and its
					// start point on the next ring, which for frame 0 wraps to the last frame's
					// entry.
					currentCursorSpot++;
					if (currentCursorSpot >= cursorSpots.length)
						currentCursorSpot = 0;
					x1 = framesX[circleIndex][framesIndex] + screenCenterX;
					x2 = framesX[circleIndex + 1][(framesIndex + mapWidth - 1) % mapWidth] + screenCenterX;
					y1 = framesY[circleIndex][framesIndex] + screenCenterY;
					y2 = framesY[circleIndex + 1][(framesIndex + mapWidth - 1) % mapWidth] + screenCenterY;
					x = (x2 - x1 ) >> 1;
					// Half the vertical span, shifted by half the wall and cursor size difference:
					// span 20, wall 9, cursor 15 gives (20+9-15)>>1 = 7.
					y = ((y2 - y1) + wallSpots[circleIndex].getSize() - cursorSpots[currentCursorSpot].getSize() ) >>1;
					p = framesPos[circleIndex][framesIndex] + x + (y * screenWidth);
					if(p > 0)
						cursorSpots[currentCursorSpot].draw(screenData, screenWidth, p);
					// Cell centre for callers, with y lowered by the wall spot size.
					screenPosX = (x1 + x2) >> 1;
					screenPosY = wallSpots[circleIndex].getSize() + ((y1 + y2) >> 1);
				} else {
					// Way marks skip frame 0 and need both corners inside the borders; the cursor
					// cell takes the other branch, so it shows none.
					if (framesIndex > 0) {
						x1 = framesX[circleIndex][framesIndex] + screenCenterX;
						x2 = framesX[circleIndex + 1][framesIndex - 1] + screenCenterX;
						y1 = framesY[circleIndex][framesIndex] + screenCenterY;
						y2 = framesY[circleIndex + 1][framesIndex - 1] + screenCenterY;
						x = (x2 - x1 ) >> 1;
						y = (y2 - y1);
						if (x1 >= leftBorder && x1 <= rightBorder && y1 >= topBorder && y1 <= bottomBorder &&
						    x2 >= leftBorder && x2 <= rightBorder && y2 >= topBorder && y2 <= bottomBorder ) {
							if (rightWayEn) 
								if (checkMap(circleIndex, framesIndex, RIGHT_WAY)) {
					                // A separate spotY leaves y as the raw span for the track-way
					                // mark below.
					                int spotY = (y + wallSpots[circleIndex].getSize() - rightWaySpots[circleIndex].getSize() )>>1;
									p = framesPos[circleIndex][framesIndex] + x + (spotY * screenWidth);
									if(p > 0)
										rightWaySpots[circleIndex].draw(screenData, screenWidth, p);
								}
							if (trackWayEn)
								if (checkMap(circleIndex, framesIndex, TRACK_WAY)) {
									y = (y + wallSpots[circleIndex].getSize() - trackWaySpots[circleIndex].getSize() )>>1;
									p = framesPos[circleIndex][framesIndex] + x + (y * screenWidth);
									if(p > 0)
										trackWaySpots[circleIndex].draw(screenData, screenWidth, p);
								}
						}
					}
				}
			}
		}

		return screenData;
	}
	
	public int getCursorPos()
	{
		return cursorPos;
	}

	public int getPosX()
	{
		return curFrameIndex;
	}
	public int getPosY()
	{
		return curCircleIndex;
	}
	
	public int[] getScreenData() {
		return screenData;
	}
	public int getScreenPosX() {
		return screenPosX;
	}
	public int getScreenPosY() {
		return screenPosY;
	}

	public boolean getSolved() {
		return solved;
	}
	
	// packs the track way into bits, one bit per map cell
	public byte [] getTrackWay() {
		// One byte beyond cells/8 is always allocated: 64 cells return 9 bytes, the last zero.
		// Bits fill from the low end, circle by circle, frame by frame.
		byte[] result = new byte[((mapWidth * mapDepth) >> 3) + 1];
		int byteIndex = 0, bitIndex = 0, outByte = 0;
		
		for(int circleIndex = 0; circleIndex < mapDepth; circleIndex++) {
			for(int frameIndex = 0; frameIndex < mapWidth; frameIndex++) {
				// A byte is flushed only when the next bit needs room, so the last byte is written
				// after the loops.
				if(bitIndex == 8) {
					result[byteIndex++] = (byte) outByte;
					bitIndex = 0;
					outByte = 0;
				}
				if((mapData[circleIndex][frameIndex] & TRACK_WAY) != 0)
				   outByte = outByte | ( 1 << bitIndex); 
				bitIndex++;
			}
		}
		if(bitIndex != 0)
			result[byteIndex++] = (byte) outByte;
		return result;			
	}
	
	/**
	 * Steps to the lower map circle, blocked by a horizontal wall on the current cell or when the
	 * current position is off the map; from circle 0 it can reach -1 once, then END_OF_MAP stops
	 * it.
	 */
	public boolean moveDown() {
		if(checkMap(startCircle, startFrame, HORIZONTAL_WALL + END_OF_MAP))
			return false;
		
		curCircleIndex--;
		trackWay();
		return true;
	}
	
	/**
	 * Blocked by the wall at the end of the current frame, where draw puts frame k's wall; wraps
	 * to 0 past the last frame.
	 */
	public boolean moveLeft() {
		if(checkMap(startCircle, startFrame, VERTICAL_WALL))
			return false;
		
		curFrameIndex++;
		if (curFrameIndex >= mapWidth) curFrameIndex = 0;
		
		trackWay();
		return true;
	}

	/**
	 * The previous frame's wall sits at the start of the current frame, so that is the one
	 * checked; wraps from 0 to mapWidth-1.
	 */
	public boolean moveRight() {
		if(checkMap(startCircle, startFrame - 1, VERTICAL_WALL))
			return false;
		
		curFrameIndex--;
		if (curFrameIndex < 0) curFrameIndex = mapWidth - 1;

		trackWay();
		return true;
	}
	
	/**
	 * Off-map circles carry no wall bits, so the first step past the last circle succeeds and sets
	 * solved: mapDepth 10 at circle 9 moves to 10, and a further moveUp is refused.
	 */
	public boolean moveUp() {
		if(checkMap(startCircle + 1, startFrame, HORIZONTAL_WALL))
			return false;

		// no move when both this and the next circle lie beyond the map
		if(checkMap(startCircle + 1, startFrame, END_OF_MAP)) {
			if(checkMap(startCircle, startFrame, END_OF_MAP))
				return false;
		}
		
		curCircleIndex++;
		if(checkMap(startCircle, startFrame, END_OF_MAP))
			solved = true;
		
		trackWay();
		return true;
	}

	/**
	 * Must follow setScreen and setMap or setView and precede draw, since every table draw uses is
	 * sized here from screenDepth, mapWidth and the borders.
	 */
	public void prepare() {
		wallSpots      = checkSpots(wallSpots);
		rightWaySpots  = checkSpots(rightWaySpots);
		trackWaySpots  = checkSpots(trackWaySpots);
		frameDepths    = new int[screenDepth];
		radiuses       = new int[screenDepth];		
		screenPerspective    = new int[screenDepth * 2];
		
		// Ring thickness weights form a geometric series, each perspectiveDepth percent of the
		// last: 80 gives 500, 400, 320, 256; twice screenDepth terms are summed, so the rings fill
		// only part of the depth.
		int per = 500;			// perspective coefficient
		for (int i = 0; i < screenPerspective.length; i++) {
			screenPerspective[i] = per;
			per = (per * perspectiveDepth) / 100;
		}
		
		int total = 0;
		for (int i = 0; i < screenPerspective.length; i++) {
			total += screenPerspective[i];
		}
		
		int depth = bottomBorder - topBorder;
		screenCenterX = leftBorder + ((rightBorder - leftBorder) >> 1);
		// depth is perspectiveLevel percent of the drawing height and the centre sits that far
		// above the bottom border. Ring i's radius is depth minus earlier thicknesses minus 5:
		// height 400, level 50, perspectiveDepth 50, screenDepth 2 give weights totalling 937,
		// thicknesses 106 and 53, radii 195 and 89.
		depth = (depth * perspectiveLevel) / 100;
		screenCenterY = bottomBorder - depth;
		int offsetX = 0;
		for (int i = 0; i < screenDepth; i++) {
			frameDepths[i] = (screenPerspective[i] * depth) / total;
			radiuses[i] = depth - offsetX - 5;
			offsetX += frameDepths[i];
		}
		
		frames = new int[mapWidth + 1];
		framesX = new int[screenDepth][mapWidth + 1];
		framesY = new int[screenDepth][mapWidth + 1];
		framesPos = new int[screenDepth][mapWidth + 1];
		
		// mapWidth 16 gives start angles 0, 22, 45, 67 and so on.
		for(int i = 0; i < (mapWidth + 1); i++)
			frames[i] = 360 * i / mapWidth; // horizontal angle for each frame
		
		// Five quarter passes, with a step count that keeps rising across them, fill slots up to
		// 449; draw searches the first 400.
		angles = new int[screenDepth][450];

		for (int circleIndex = 0; circleIndex < screenDepth; circleIndex++) {
			int currentAngle = 0;
			for (int q = 0; q < 5; q++) {	// quads of circle
				int x = 0, y, d;
				y = radiuses[circleIndex];
				d = 2 - (y << 1);
				int c = 0;
				while (y >= 0)
				{
					if (y != 0) {
						// c is x/y scaled by 256; degree a-1 is the one whose threshold range
						// holds c, and since tan[0] is 0, no slot below q*90 is written. Later
						// steps in the same degree overwrite the slot.
						c = (x << 8) / y;
						for (int a = 0; a <= 90; a++) {
							if (c < tan[a]) {
								angles[circleIndex][(q * 90) + a - 1] = currentAngle;
								break;
							}
						}
					} else {
						// With y at zero there is no ratio; only the third pass records this axis
						// point, at slot 270.
						switch (q) {          // point lies on the axis
						case 2:
							angles[circleIndex][270] = currentAngle;
							break;
						default:
							break;
						}
					}
					currentAngle++;
					// check next pixel
					if ((d < 0) && ((d + y << 1) - 1 <= 0))		{ x++; d += (x << 1) + 1; }
					else if ((d > 0) && ((d - x << 1) - 1 > 0)) { y--; d += 1 - (y << 1); }
					else										{ x++; d += (x - y) << 1; y--; }
				}
			}
		}
	}
	/**
	 * Takes sizes and start cell from the TMapData and keeps its cell array itself, so trackWay
	 * and setTrackWay mark that same array. View settings are the midpoint of each min and max
	 * pair: screen depth 4 to 7 gives 5.
	 */
	public void setMap(TMapData mapData) {
		this.mapData = mapData.data;
		mapWidth = mapData.width;
		mapDepth = mapData.depth;
		startCircle = mapData.startCircle;
		startFrame = mapData.startFrame;
		perspectiveLevel  = (mapData.perspectiveGradientMax + mapData.perspectiveGradientMin) >> 1;
		perspectiveDepth = (mapData.perspectiveDepthMax + mapData.perspectiveDepthMin) >> 1;
		screenDepth  = (mapData.screenDepthMax + mapData.screenDepthMin) >> 1;

		int[] wallColors  = mapData.wallColors;
		wallSpots = new  TSpot[wallColors.length];
		for (int i = 0; i < wallColors.length; i++) {
			wallSpots[i] = new TSpot(wallColors[i]);
		}

		int[] cursorColors = mapData.cursorColors; 
		cursorSpots = new TSpot[cursorColors.length];
		for (int i = 0; i < cursorColors.length; i++) {
			cursorSpots[i]  = new TSpot(cursorColors[i]);
		}
 
		int[] rightWayColors = mapData.rightWayColors;
		rightWaySpots = new  TSpot[rightWayColors.length];
		for (int i = 0; i < rightWayColors.length; i++) {
			rightWaySpots[i] = new TSpot(rightWayColors[i]);
		}
		int[] trackWayColors = mapData.trackWayColors;
		trackWaySpots = new  TSpot[trackWayColors.length];
		for (int i = 0; i < trackWayColors.length; i++) {
			trackWaySpots[i] = new TSpot(trackWayColors[i]);
		}		
	}
	
	public void setPosX(int x) {
		curFrameIndex = x;
	}
	
	public void setPosY(int y) {
		curCircleIndex = y;
	}
	
	/**
	 * The right and bottom arguments are margins, stored as coordinates: width 240 with margin 10
	 * gives rightBorder 230. A new zeroed buffer is allocated; prepare must follow.
	 */
	public void setScreen(	int screenWidth, int screenHeight, 
							int topBorder, int leftBorder, int rightBorder, int bottomBorder) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		screenData = new int[screenWidth * screenHeight];
		this.topBorder = topBorder;
		this.leftBorder = leftBorder;
		this.rightBorder = this.screenWidth - rightBorder;
		this.bottomBorder = this.screenHeight - bottomBorder;
	}

	/**
	 * Inverse of getTrackWay in the same bit order; it only sets TRACK_WAY, never clears it, and a
	 * short array leaves later cells unchanged. Needs setMap first.
	 */
	public void setTrackWay(byte[] trackWay) {
		int wayByte = 0, byteIndex = 0, bitIndex = 0;
		if (trackWay == null)
			return;
		for (int circleIndex = 0; circleIndex < mapDepth; circleIndex++) {
			for (int frameIndex = 0; frameIndex < mapWidth; frameIndex++) {
				if (bitIndex == 0) { 
					if (byteIndex >= trackWay.length) 
						return; 
					wayByte = trackWay[byteIndex++]; 
					bitIndex = 8; 
				}
				if((wayByte & 1) != 0)
					mapData[circleIndex][frameIndex] |= TRACK_WAY;
				bitIndex--;
				// The byte is sign-extended, but shifting only disturbs bits beyond the eight
				// read.
				wayByte = wayByte >> 1;
			}
		}
	}

	/**
	 * Overrides the values setMap derived; takes effect at the next prepare.
	 */
	public void setView(
			int perspectiveLevel,
			int perspectiveDepth,
			int screenDepth) {
		this.perspectiveLevel = perspectiveLevel;
		this.perspectiveDepth = perspectiveDepth;
		this.screenDepth = screenDepth;
	}
	
	public void setWayMode(boolean rightWayEn, boolean trackWayEn) {
		this.rightWayEn = rightWayEn;
		this.trackWayEn = trackWayEn;
	}
	
	/**
	 * Marks the cell now under the cursor; positions off the map, such as after leaving outward,
	 * are not recorded.
	 */
	private void trackWay() {
		if ((curCircleIndex < 0) || (curCircleIndex >= mapDepth) || (curFrameIndex < 0) || (curFrameIndex >= mapWidth))
			return;
		mapData[curCircleIndex][curFrameIndex] |= TRACK_WAY;
	}
}
