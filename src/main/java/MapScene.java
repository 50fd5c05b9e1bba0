/*
 * Holds a tile map, its collision rectangles, coloured backdrop panels and furniture sprite
 * placements, and draws them through a viewport that eases toward a target point. The constructor
 * loads the furniture sheet and the fixed rectangles, init builds the tile draw list and the
 * centring offsets, and appendTileSheet runs once to render a tile strip into an extra sheet frame
 * and add the sprite placements. Each tick, setTarget picks where the viewport should go and
 * stepScroll moves it and calls assignActorLayers. drawScene then paints panels, tiles and each
 * sprite region in list order, drawing after region z the actors whose drawLayer equals z. Actors
 * share drawLayer with this class: -1 means unassigned, and drawing resets it to -1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-grid world with a viewport that smoothly tracks a target point.
 *
 * Furniture sprites are drawn in separate passes so that depth-sorted actors
 * can be inserted between them.  Collision rectangles and coloured backdrop
 * panels are stored here too.
 */
public class MapScene
{
	public static final int LAYER_BACK    = 0;
	public static final int LAYER_MID     = 1;
	public static final int LAYER_FRONT   = 2;
	public static final int LAYER_OVERLAY = 3;
	public static final int LAYER_HUD     = 4;
	public static final int LAYER_TOP     = 5;
	public static final int LAYER_EXTRA   = 6;
	/**
	 * Map size in scaled pixels; setTarget and stepScroll clamp the viewport against these bounds.
	 */
	public int mapWidth = PowerBabe.scaleByDifficulty(528);
	public int mapHeight = PowerBabe.scaleByDifficulty(414);

	public Image buffer;
	public Graphics bufferGraphics;
	/**
	 * World-space rectangle now on screen; stepScroll copies scrollX/scrollY into its x/y, and its
	 * size bounds visibility tests and clipping.
	 */
	public Region viewport = new Region(PowerBabe.screenWidth, PowerBabe.screenHeight);

	public byte[] tiles;
	/**
	 * Flat triples of tile value, world x and world y, one triple for each non-zero grid cell,
	 * built by buildTileList.
	 */
	public int[] drawList;
	public int tileCols;
	public int tileRows;
	public int cols;
	public int rows;

	/**
	 * Not assigned in this class; drawTiles reads tileSheet.frames[0], so it must be set before
	 * any tiles are drawn.
	 */
	public Sprite tileSheet;
	public Sprite furnitureSheet;

	/**
	 * Half the viewport size, set by init; static, so every MapScene shares it. setTarget
	 * subtracts it so the followed point ends up centred.
	 */
	public static int offsetX, offsetY;

	public Vector solidRegions = new Vector();
	public Vector backdropRegions = new Vector();
	public Vector spriteRegions = new Vector();

	public Region currentRegion;
	/**
	 * Current top-left of the viewport in world coordinates; drawing subtracts it to turn world
	 * positions into screen positions.
	 */
	public int scrollX, scrollY;
	public int targetX, targetY;

	public static int frameCounter = 0;
	public static int drawCounter = 0;

	public int[] xCoords = {
		PowerBabe.scaleByDifficulty(302),
		PowerBabe.scaleByDifficulty(402),
		PowerBabe.scaleByDifficulty(339)
	};
	public int[] yCoords = {
		PowerBabe.scaleByDifficulty(0),
		PowerBabe.scaleByDifficulty(128),
		PowerBabe.scaleByDifficulty(128)
	};
	public int[] widths = {
		PowerBabe.scaleByDifficulty(450),
		PowerBabe.scaleByDifficulty(560),
		PowerBabe.scaleByDifficulty(512)
	};
	public int[] heights = {
		PowerBabe.scaleByDifficulty(155),
		PowerBabe.scaleByDifficulty(25),
		PowerBabe.scaleByDifficulty(155)
	};

	public boolean scrolling = true;
	public int pendingScroll;

	public MapScene()
	{
		viewport.width = PowerBabe.screenWidth;
		viewport.height = PowerBabe.screenHeight;

		// Loaded here because populateSprites sizes placements from this sheet's frames and
		// appendTileSheet extends its frame array.
		furnitureSheet = SpriteLoader.getSprite("solidFurnitures.kspr");

		// Collision rectangles
		Region wall = new Region(0, 0, 14, 202, true);
		solidRegions.addElement(wall);

		wall = new Region(288, 0, 16, 202, true);
		solidRegions.addElement(wall);

		wall = new Region(0, 0, 528, 85, true);
		solidRegions.addElement(wall);

		wall = new Region(343, 0, 150, 95, true);
		solidRegions.addElement(wall);

		wall = new Region(80, 143, 144, 123, true);
		solidRegions.addElement(wall);

		wall = new Region(64, 143, 13, 65, true);
		solidRegions.addElement(wall);

		wall = new Region(224, 143, 13, 65, true);
		solidRegions.addElement(wall);

		wall = new Region(0, 319, 62, 57, true);
		solidRegions.addElement(wall);

		wall = new Region(0, 370, 31, 19, true);
		solidRegions.addElement(wall);

		wall = new Region(0, 193, 16, 20, true);
		solidRegions.addElement(wall);

		wall = new Region(309, 329, 144, 29, true);
		solidRegions.addElement(wall);

		wall = new Region(255, 345, 71, 30, true);
		solidRegions.addElement(wall);

		wall = new Region(225, 336, 33, 23, true);
		solidRegions.addElement(wall);

		wall = new Region(363, 309, 31, 29, true);
		solidRegions.addElement(wall);

		wall = new Region(304, 5, 53, 108, true);
		solidRegions.addElement(wall);

		wall = new Region(455, 5, 73, 94, true);
		solidRegions.addElement(wall);

		wall = new Region(233, 824, 87, 50, true);
		solidRegions.addElement(wall);

		// Solid-colour panels drawn behind the tile grid
		Region panel = new Region(16, 224, 496, 192, false);
		panel.color = 0xc14f7f;
		// Panels are painted in list order by drawScene, so a later panel covers an earlier one
		// where they overlap.
		backdropRegions.addElement(panel);

		panel = new Region(16, 96, 272, 108, false);
		panel.color = 0x2f496d;
		backdropRegions.addElement(panel);

		panel = new Region(308, 96, 216, 108, false);
		panel.color = 0x3b5880;
		backdropRegions.addElement(panel);
	}

	/** Builds the tile draw list and centres the camera on the followed actor. */
	public void init()
	{
		buildTileList();
		// setTarget subtracts these offsets, so init must run before the first target is set; a
		// 176x208 viewport gives 88 and 104.
		offsetX = viewport.width / 2;
		offsetY = viewport.height / 2;
	}

	/** Draws the club within the viewport, which the dialog panel may shorten. */
	public void draw(Graphics g)
	{
		g.setColor(0);
		// The black fill covers the viewport area first, the clip keeps scene drawing inside it,
		// and the clip is then widened back to the full screen for whatever is drawn next.
		g.fillRect(0, 0, viewport.width, viewport.height);
		g.setClip(0, 0, viewport.width, viewport.height);
		drawScene(g);
		g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
	}

	/** Keeps the actors' layers assigned while scrolling is paused. */
	public void pauseTick()
	{
		// drawActors resets each drawn actor to -1, so without this call actors would get no pass
		// while stepScroll is not running.
		assignActorLayers();
	}

	/**
	 * Populates the sprite region list with the furniture placements and
	 * sizes each one from its frame in the furniture sheet.
	 */
	private void populateSprites()
	{
		Region furn;

		// Order matters: drawScene draws regions in this order, and assignActorLayers places each
		// actor just before the first region whose y is at or below its baseY.
		furn = new Region(456, -30, 496, 192, true);
		furn.spriteIndex = 0;
		spriteRegions.addElement(furn);

		furn = new Region(304, 5, 496, 192, true);
		furn.spriteIndex = 1;
		spriteRegions.addElement(furn);

		furn = new Region(20, 72, 496, 192, true);
		furn.spriteIndex = 4;
		spriteRegions.addElement(furn);

		furn = new Region(272, 72, 496, 192, true);
		furn.spriteIndex = 4;
		spriteRegions.addElement(furn);

		furn = new Region(80, 128, 496, 192, true);
		furn.spriteIndex = 0;
		spriteRegions.addElement(furn);

		// Index 6 entries set their size explicitly because the sizing loop below skips index 6.
		furn = new Region(64, 128, 16, 80, true);
		furn.spriteIndex = 6;
		furn.width = 16;
		furn.height = 80;
		spriteRegions.addElement(furn);

		furn = new Region(224, 128, 16, 80, true);
		furn.spriteIndex = 6;
		furn.width = 16;
		furn.height = 80;
		spriteRegions.addElement(furn);

		furn = new Region(-5, 165, 496, 192, true);
		// Raising y moves this entry's place in actor layering: actors with baseY up to the
		// shifted y are drawn before it.
		furn.y += 25;
		furn.spriteIndex = 2;
		spriteRegions.addElement(furn);

		furn = new Region(0, 273, 496, 192, true);
		furn.y += 30;
		furn.spriteIndex = 1;
		spriteRegions.addElement(furn);

		furn = new Region(362, 277, 496, 192, true);
		furn.y += 25;
		furn.spriteIndex = 2;
		spriteRegions.addElement(furn);

		furn = new Region(226, 312, 496, 192, true);
		furn.y += 25;
		furn.spriteIndex = 2;
		spriteRegions.addElement(furn);

		furn = new Region(378, 318, 496, 192, true);
		furn.spriteIndex = 3;
		spriteRegions.addElement(furn);

		furn = new Region(306, 317, 496, 192, true);
		furn.spriteIndex = 3;
		spriteRegions.addElement(furn);

		// The zero size is replaced by frame 5's dimensions in the sizing loop below.
		furn = new Region(348, 337, 0, 0, false);
		furn.spriteIndex = 5;
		spriteRegions.addElement(furn);

		furn = new Region(250, 338, 496, 192, true);
		furn.spriteIndex = 3;
		spriteRegions.addElement(furn);

		furn = new Region(291, 357, 0, 0, false);
		furn.spriteIndex = 5;
		spriteRegions.addElement(furn);

		furn = new Region(32, 371, 496, 192, true);
		furn.y += 25;
		furn.spriteIndex = 2;
		furn.overlay = true;
		spriteRegions.addElement(furn);

		furn = new Region(-10, 403, 496, 192, true);
		furn.spriteIndex = 3;
		furn.overlay = true;
		spriteRegions.addElement(furn);

		furn = new Region(46, 405, 496, 192, true);
		furn.spriteIndex = 3;
		furn.overlay = true;
		spriteRegions.addElement(furn);

		furn = new Region(233, 824, 87, 50, true);
		furn.overlay = true;
		spriteRegions.addElement(furn);

		Region entry;
		for (int i = 0; i < spriteRegions.size(); i++)
		{
			entry = (Region) spriteRegions.elementAt(i);
			// Entries with index 0 or 6 keep the sizes given when they were created; every other
			// index takes its frame's width and height.
			if (entry.spriteIndex > 0 && entry.spriteIndex != 6)
			{
				entry.width = furnitureSheet.frames[entry.spriteIndex].getWidth();
				entry.height = furnitureSheet.frames[entry.spriteIndex].getHeight();
			}
		}
	}

	/**
	 * Loads the tile grid and builds a flat draw list of (tile, x, y)
	 * triples for every non-empty cell.
	 */
	public void buildTileList()
	{
		// tiles, cols and rows must be filled by this call or earlier, since both loops below read
		// them.
		SpriteLoader.loadGridData("tilemap");

		int visible = 0;
		// The first pass counts non-zero cells so drawList can be sized exactly; zero marks an
		// empty cell.
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i] != 0)
			{
				visible++;
			}
		}

		drawList = new int[visible * 3];
		int w = 0;

		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				if (tiles[(row * cols) + col] != 0)
				{
					drawList[w] = tiles[(row * cols) + col];
					// Grid position times the scaled cell size gives world coordinates; if
					// scaleByDifficulty(16) returns 16, column 3 gives x = 48.
					drawList[w + 1] = col * PowerBabe.scaleByDifficulty(16);
					drawList[w + 2] = row * PowerBabe.scaleByDifficulty(16);
					w += 3;
				}
			}
		}
	}

	/**
	 * Renders a strip of the tile grid into an image, appends it as a new
	 * frame of the furniture sheet and then places the furniture sprites.
	 */
	public void appendTileSheet()
	{
		// The null check makes the body run once, so the extra frame and the sprite placements are
		// never added twice.
		if (buffer == null)
		{
			buffer = Image.createImage(PowerBabe.scaleByDifficulty(16), PowerBabe.scaleByDifficulty(80));
			bufferGraphics = buffer.getGraphics();
			// Translating by the scaled (-64, -128) puts world point (64, 128) at the buffer
			// origin, so the 16x80 buffer captures just that strip of tiles.
			bufferGraphics.translate(PowerBabe.scaleByDifficulty(-64), PowerBabe.scaleByDifficulty(-128));
			drawTiles(bufferGraphics, true);
			// The frame array grows by one, and the rendered strip becomes the last frame, at
			// index frameCount - 1.
			Image[] combined = new Image[furnitureSheet.frameCount + 1];
			System.arraycopy(furnitureSheet.frames, 0, combined, 0, furnitureSheet.frames.length);
			furnitureSheet.frameCount++;
			furnitureSheet.frames = combined;
			furnitureSheet.frames[furnitureSheet.frameCount - 1] = buffer;

			// Placements are added only after the new frame exists, because the sizing loop reads
			// frames by index.
			populateSprites();

			// No more regions are added after this point, so spare Vector capacity is released.
			backdropRegions.trimToSize();
			spriteRegions.trimToSize();
			solidRegions.trimToSize();
			System.gc();
		}
	}

	public void drawTiles(Graphics g, boolean offscreen)
	{
		// One 12x12 rectangle is reused for the visibility test of every tile, avoiding an
		// allocation per tile.
		Region r = new Region(12, 12);
		for (int i = 0; i < drawList.length; i += 3)
		{
			r.x = drawList[i + 1];
			r.y = drawList[i + 2];
			// Offscreen rendering draws every tile at world coordinates and lets the translated
			// buffer select the strip; on-screen drawing skips tiles outside the viewport.
			if (r.intersects(viewport) || offscreen)
			{
				if (offscreen)
				{
					// Tile value v selects the 12-pixel cell starting at x = 12 * (v - 1) in frame
					// 0, so value 1 is the leftmost cell and value 3 starts at 24.
					g.drawRegion(tileSheet.frames[0], 12 * (drawList[i] - 1), 0, 12, 12, 0, r.x, r.y, 0);
				} else
				{
					g.drawRegion(tileSheet.frames[0], 12 * (drawList[i] - 1), 0, 12, 12, 0, (r.x - scrollX), (r.y - scrollY), 0);
				}
			}
		}
		g.setClip(0, 0, viewport.width, viewport.height);
	}

	/** Ease-out viewport tracking (moves 1/6 of the remaining distance). */
	public void stepScroll(int elapsed)
	{
		// Integer division truncates toward zero: with targetX 100 and scrollX 40 the move is 10,
		// and once within 5 pixels of the target the move becomes 0 and the viewport stops.
		int moveX = (targetX - scrollX) / 6;
		int moveY = (targetY - scrollY) / 6;
		scrollX += moveX;
		scrollY += moveY;

		// Only the bottom edge is clamped here. For example, mapHeight 414, viewport height 208
		// and scrollY 210 give a bottom edge of 418, so scrollY drops to 206. The other limits
		// come from setTarget.
		if (scrollY + viewport.height > mapHeight)
		{
			scrollY -= scrollY + viewport.height - mapHeight;
		}

		// The viewport must follow the scroll before layers are assigned and before the next draw,
		// since visibility tests read it.
		viewport.x = scrollX;
		viewport.y = scrollY;

		assignActorLayers();
	}

	/**
	 * Main draw routine -- renders backdrop panels, tiles, furniture sprites
	 * and the actors assigned to each sprite pass.
	 */
	public void drawScene(Graphics g)
	{
		for (int k = 0; k < backdropRegions.size(); k++)
		{
			// currentRegion is a shared field that both loops reuse; after drawScene it holds the
			// last sprite region.
			currentRegion = (Region) backdropRegions.elementAt(k);
			if (currentRegion.intersects(viewport))
			{
				g.setColor(currentRegion.color);
				g.fillRect((currentRegion.x - scrollX), (currentRegion.y - scrollY), currentRegion.width, currentRegion.height);
			}
		}

		drawTiles(g, false);

		for (int z = 0; z < spriteRegions.size(); z++)
		{
			currentRegion = (Region) spriteRegions.elementAt(z);
			if (currentRegion.isOnScreen(viewport))
			{
				furnitureSheet.setFrame(currentRegion.spriteIndex);
				furnitureSheet.setPosition(currentRegion.drawX - scrollX, currentRegion.drawY - scrollY);

				furnitureSheet.draw(g);

				if (currentRegion.spriteIndex == 0)
				{
					// Draw the mirrored other half next to it
					furnitureSheet.setPosition(furnitureSheet.x + furnitureSheet.frames[0].getWidth(), furnitureSheet.y);
					furnitureSheet.transform = Sprite.TRANS_MIRROR;
					furnitureSheet.draw(g);
					// The transform is reset at once so the next region is not drawn flipped.
					furnitureSheet.transform = Sprite.TRANS_NONE;
				}
			}

			// Called for every pass index, even when the region itself is off screen, so actors
			// assigned to that pass still appear.
			drawActors(g, z);
		}
	}

	/** Draws the actors assigned to the given sprite pass. */
	private void drawActors(Graphics g, int layerPass)
	{
		// Each drawn actor is reset to -1, so it is drawn once per frame and needs a new pass from
		// assignActorLayers before the next one.
		for (int e = PowerBabe.game.babes.size() - 1; e >= 0; e--)
		{
			ActorState actor = (ActorState) PowerBabe.game.babes.elementAt(e);
			if (actor.drawLayer == layerPass)
			{
				actor.draw(g);
				actor.drawLayer = -1;
			}
		}
	}

	/** Sets the scroll target, clamped to the map boundaries. */
	public void setTarget(int worldX, int worldY)
	{
		// With a 176-wide viewport (offsetX 88) on a 528-wide map, worldX 50 gives 0, worldX 300
		// gives 212, and worldX 500 (past 440) gives 352.
		targetX = worldX - offsetX;
		targetY = worldY - offsetY;

		if (worldX < offsetX)
		{
			targetX = 0;
		} else if (worldX > mapWidth - offsetX)
		{
			targetX = mapWidth - viewport.width;
		}

		if (worldY < offsetY)
		{
			targetY = 0;
		} else if (worldY > mapHeight - offsetY)
		{
			targetY = mapHeight - viewport.height;
		}
	}

	/**
	 * Assigns each unassigned actor the sprite pass after which it is drawn,
	 * based on its baseline compared to the sprite regions' y positions.
	 */
	public void assignActorLayers()
	{
		// Regions are scanned in list order, and an actor takes the first region whose y is at or
		// below its baseY. For baseY 100, the regions at y -30, 5, 72 and 72 fail and the one at y
		// 128 (index 4) matches, giving pass 3.
		for (int i = 0; i < spriteRegions.size(); i++)
		{
			Region obj = (Region) spriteRegions.elementAt(i);
			for (int j = 0; j < PowerBabe.game.babes.size(); j++)
			{
				ActorState actor = (ActorState) PowerBabe.game.babes.elementAt(j);
				if (actor.drawLayer == -1 && actor.baseY <= obj.y)
				{
					// Pass i - 1 draws the actor right after region i - 1, which is just before
					// region i. For i = 0 the value stays -1, so a later region can still claim
					// the actor.
					actor.drawLayer = (i - 1);
				}
			}
		}
	}
}
