/*
 * Builds and runs one race: the constructor decodes the level's tile map, loads collision,
 * waypoint and zone data, and creates the karts, weapons and HUD sprites, registering each
 * drawable with one GraphicObjectManager. Each frame, update() recentres the view on kart 0, gives
 * each kart a sprite slot ordered by its y position, advances karts and weapons, and refreshes the
 * power-up box, lap counter and timer digits. draw() then paints everything through the manager.
 * Karts call back into the query methods (collision, waypoints, zones) and the weapon launchers,
 * and calculatePositions() ranks all four. Positions are fixed point with 8 fractional bits, and a
 * map tile is 8 pixels (2048 units).
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class World
{
	// Debugging

	private String errorText = "";
	private String errorMessage = "";

	public void p( String message )
	{
	}

	public static String debugText = "!";

	// Object Manager
	
	private GraphicObjectManager objectManager;
	
	// HUD and Kart Images
	
	private Image kartImages[];
	private Sprite kartSprites[];
	private Sprite timeSprites[];
	private Sprite laptimeSprites[];
	private Sprite hudSprites[];
	private Sprite weaponSprites[];
	private Sprite powerUpSprite;

	// Map
		
	private TiledBackground background;
	/**
	 * Decoded map, 64 by 64 tile indices, row major: cell (cx, cy) sits at cx + (cy << 6).
	 */
	private byte[] tileMap;
	/**
	 * 16 bytes per tile: 8 pixel rows of 2 bytes, each pixel holding a 2-bit collision value.
	 */
	private byte[] collisionData;
	/**
	 * Byte 0 is the waypoint count; waypoint n is the tile rectangle x0, y0, x1, y1 at bytes 4n+1
	 * to 4n+4.
	 */
	private byte[] waypointData;
	public int num_waypoints;
	/**
	 * Bytes 1 to 32 hold two rectangles per start slot (8 bytes each, slots 0 to 3); zone n is a
	 * 4-byte rectangle from byte 4(n+8)+1, so zones begin at byte 33.
	 */
	private byte[] zoneData;

	// Character and Items
	
	public Kart karts[];
	public Weapon weapons[];
	
	// View position, timers and race results

	public int xpos;
	/**
	 * xpos and ypos are the map pixel at the view's top-left corner.
	 */
	public int ypos;
	
	public int time;
	public int laptime;
	/**
	 * While nonzero, update() leaves the lap timer digits as they are and counts this down by one
	 * per call.
	 */
	public int freeze_time;

	/**
	 * After calculatePositions(), kart indices from first place to last.
	 */
	public int finish_order[];
	public int finish_position;
	public int fastest_lap;
	public int fastest_timer;
	
	/**
	 * Inner try blocks only print their exception and carry on, so later steps run on whatever
	 * loaded; anything that escapes is caught at the end and kept in errorText and errorMessage.
	 */
	public World()
	{
		errorText = "";
		
		try
		{
		p( "World::" );
		p( "World::00" );

		// Create the object manager
		
		objectManager = new GraphicObjectManager();

		// Create the tile map

		p( "World::1" );

		int index;
		byte[] blocks;
		byte[] map;
		int mapSize;

		byte b;
		byte b2;
		int repeats;
		int offset;
		
		blocks = null;
		map = null;
		// Starting at zero means the decode loop below does nothing if reading the map fails.
		mapSize = 0;

		try
		{
			p( "World::2.a" );
		
			p( "World::2.b" );

			mapSize = Globals.mLevelResources.getFileLength( "map" );

			p( "World::2.c" );

			map = Globals.mLevelResources.getFileData( "map" );

			p( "World::2.d" );

			blocks = Globals.mLevelResources.getFileData( "blk" );

			p( "World::2.e" );

			collisionData = Globals.mLevelResources.getFileData( "msk" );

			p( "World::2.f" );
		
			// 4096 tiles, filled as 2048 two-tile blocks.
			tileMap = new byte[64 * 64];
		}
		catch( Exception e )
		{
			System.out.println( "Excp " + e );
		}

		// Decode the run-length encoded block map into pairs of tiles;
		// a negative byte is a repeat count followed by the block index
		
		offset = 0;
		index = 0;
		
		// Example: bytes -126, 5 give repeats 3, so blocks[10] and blocks[11] are written three
		// times and offset moves on by 6; a byte of 7 writes blocks[14] and blocks[15] once.
		while( index < mapSize )
		{
			b = map[index++];
			
			if( b < 0 )
			{
				b2 = map[index++];
			
				// -128 gives 1 repeat and -1 gives 128.
				repeats = b + 129;
				
				while( repeats > 0 )
				{
					tileMap[offset + 0] = (byte)(0 + blocks[(b2 << 1) + 0]);
					tileMap[offset + 1] = (byte)(0 + blocks[(b2 << 1) + 1]);
					offset += 2;

					repeats--;
				}
			}
			else
			{
				tileMap[offset + 0] = (byte)(0 + blocks[(b << 1) + 0]);
				tileMap[offset + 1] = (byte)(0 + blocks[(b << 1) + 1]);
				offset += 2;
			}
		}
		
		// Create Background
		
		p( "World::4.2" );

		Image tileImage = Globals.mLevelResources.getImage( "til" );

		p( "World::5" );

		// Added first, ahead of every sprite.
		background = new TiledBackground( tileImage, tileMap, 64, 64 );
		objectManager.addObject( background );

		// Load waypoints
		
		p( "World::6" );
		
		try
		{
			waypointData = Globals.mLevelResources.getFileData( "way" );
			// Later entries are read from byte 1 onward by inWaypoint and getWaypointX/Y.
			num_waypoints = waypointData[0];
		}
		catch( Exception e )
		{
			System.out.println( "Excp " + e );
		}

		zoneData = Globals.mLevelResources.getFileData( "dat" );
		
		// Load HUD and kart images
		
		p( "World::7" );

		Image overlayImage;
		Image powerImage;

		kartImages = new Image[4];

		// Player kart image
		
		try
		{
			// Image names are built from the selected character numbers.
			kartImages[0] = Image.createImage( "/kart" + Globals.mCharacters[0] + ".png" ); 
			
			// In mode 0 every kart gets its own image, otherwise all share the player's
			
			if( Globals.mMode == Globals.GAMEMODE_GRAND_PRIX )
			{
				kartImages[1] = Image.createImage( "/kart" + Globals.mCharacters[1] + ".png" ); 
				kartImages[2] = Image.createImage( "/kart" + Globals.mCharacters[2] + ".png" ); 
				kartImages[3] = Image.createImage( "/kart" + Globals.mCharacters[3] + ".png" ); 
			}
			else
			{
				// In the other branch all four slots point to the same image object, so the
				// per-frame image swap in update() has no visible effect.
				kartImages[1] = kartImages[0]; 
				kartImages[2] = kartImages[0]; 
				kartImages[3] = kartImages[0]; 
			}
	
					
			p( "World::8" );
			
			overlayImage = Image.createImage( "/overlay.png" );
			
			p( "World::9" );
		
			powerImage = Image.createImage( "/power.png" );
			
			p( "World::10" );
			
			weaponSprites = new Sprite[4];
	
			weaponSprites[0] = new Sprite( overlayImage, 8, 8 );
			objectManager.addObject( weaponSprites[0] );
			
			weaponSprites[1] = new Sprite( overlayImage, 8, 8 );
			objectManager.addObject( weaponSprites[1] );
	
			weaponSprites[2] = new Sprite( overlayImage, 8, 8 );
			objectManager.addObject( weaponSprites[2] );
	
			weaponSprites[3] = new Sprite( overlayImage, 8, 8 );
			objectManager.addObject( weaponSprites[3] );
			
			System.out.println( "World::11" );
			
			weapons = new Weapon[4];
			weapons[0] = new Weapon( weaponSprites[0] );
			weapons[1] = new Weapon( weaponSprites[1] );
			weapons[2] = new Weapon( weaponSprites[2] );
			weapons[3] = new Weapon( weaponSprites[3] );

			// Kart sprites; their images are swapped each frame by draw order
			
			kartSprites = new Sprite[4];
	
			// All four start with image 0; update() assigns the right image to each slot every
			// frame.
			kartSprites[0] = new Sprite( kartImages[0], 24, 24 );
			objectManager.addObject( kartSprites[0] );
	
			kartSprites[1] = new Sprite( kartImages[0], 24, 24 );
			objectManager.addObject( kartSprites[1] );
	
			kartSprites[2] = new Sprite( kartImages[0], 24, 24 );
			objectManager.addObject( kartSprites[2] );
	
			kartSprites[3] = new Sprite( kartImages[0], 24, 24 );
			objectManager.addObject( kartSprites[3] );
			
			karts = new Kart[4];
	
			karts[0] = new Kart( Globals.mCharacters[0], this );
			karts[1] = new Kart( Globals.mCharacters[1], this );
			karts[2] = new Kart( Globals.mCharacters[2], this );
			karts[3] = new Kart( Globals.mCharacters[3], this );
			
			// Load Max Velocities, choose position,
			
			karts[0].ai_controlled = false;
			// Kart 0 takes speed and slip from columns 1 and 2 of its character row; the others
			// take them from columns 4 and 5.
			karts[0].max_velocity = Globals.mCharacterData[Globals.mCharacters[0]][1];
			karts[0].slip = Globals.mCharacterData[Globals.mCharacters[0]][2];
			// setStartPos compares against karts[0], so the karts array must already be filled
			// here.
			setStartPos( 0, karts[0] );

			karts[1].max_velocity = Globals.mCharacterData[Globals.mCharacters[1]][4];
			karts[1].slip = Globals.mCharacterData[Globals.mCharacters[1]][5];
			setStartPos( 1, karts[1] );

			karts[2].max_velocity = Globals.mCharacterData[Globals.mCharacters[2]][4];
			karts[2].slip = Globals.mCharacterData[Globals.mCharacters[2]][5];
			setStartPos( 2, karts[2] );

			karts[3].max_velocity = Globals.mCharacterData[Globals.mCharacters[3]][4];
			karts[3].slip = Globals.mCharacterData[Globals.mCharacters[3]][5];
			setStartPos( 3, karts[3] );
	
			// Setup Powerup box
			
			powerUpSprite = new Sprite( powerImage, 16, 16 );
			powerUpSprite.setFrame( 0 );
			// Placed off screen until kart 0 holds a power-up.
			powerUpSprite.setPosition( -1, -1 );
			objectManager.addObject( powerUpSprite );
	
			// Setup lap counter HUD elements
			
			hudSprites = new Sprite[5];
	
			hudSprites[0] = new Sprite( overlayImage, 8, 8 );
			hudSprites[1] = new Sprite( overlayImage, 8, 8 );
			hudSprites[2] = new Sprite( overlayImage, 8, 8 );
			hudSprites[3] = new Sprite( overlayImage, 8, 8 );
			hudSprites[4] = new Sprite( overlayImage, 8, 8 );
	
			// Lap row across the top-left: two fixed frames, the current lap digit, a fixed frame,
			// and a digit frame equal to mNumLaps.
			hudSprites[0].setFrame( 13 );
			hudSprites[1].setFrame( 14 );
			hudSprites[2].setFrame( 1 );
			hudSprites[3].setFrame( 12 );
			hudSprites[4].setFrame( Globals.mNumLaps );
	
			hudSprites[0].setPosition( 1, 1 );
			hudSprites[1].setPosition( 9, 1 );
			hudSprites[2].setPosition( 15, 1 );
			hudSprites[3].setPosition( 19, 1 );
			hudSprites[4].setPosition( 23, 1 );
	
			objectManager.addObject( hudSprites[0] );
			objectManager.addObject( hudSprites[1] );
			objectManager.addObject( hudSprites[2] );
			objectManager.addObject( hudSprites[3] );
			objectManager.addObject( hudSprites[4] );
	
			if( Globals.mMode == Globals.GAMEMODE_GRAND_PRIX )
			{
				// Setup timer HUD elements
			
				timeSprites = new Sprite[7];
		
				timeSprites[0] = new Sprite( overlayImage, 8, 8 );
				timeSprites[1] = new Sprite( overlayImage, 8, 8 );
				timeSprites[2] = new Sprite( overlayImage, 8, 8 );
				timeSprites[3] = new Sprite( overlayImage, 8, 8 );
				timeSprites[4] = new Sprite( overlayImage, 8, 8 );
				timeSprites[5] = new Sprite( overlayImage, 8, 8 );
				timeSprites[6] = new Sprite( overlayImage, 8, 8 );
		
				// Slots 1 and 4 keep fixed frames 10 and 11; update() sets only the five digit
				// slots 0, 2, 3, 5 and 6.
				timeSprites[0].setFrame( 0 );
				timeSprites[1].setFrame( 10 );
				timeSprites[2].setFrame( 0 );
				timeSprites[3].setFrame( 0 );
				timeSprites[4].setFrame( 11 );
				timeSprites[5].setFrame( 0 );
				timeSprites[6].setFrame( 0 );
		
				// Right-aligned row at y 10, just under the lap timer row at y 1.
				timeSprites[0].setPosition( Globals.mWidth - 26, 10 );
				timeSprites[1].setPosition( Globals.mWidth - 23, 10 );
				timeSprites[2].setPosition( Globals.mWidth - 20, 10 );
				timeSprites[3].setPosition( Globals.mWidth - 16, 10 );
				timeSprites[4].setPosition( Globals.mWidth - 13, 10 );
				timeSprites[5].setPosition( Globals.mWidth - 10, 10 );
				timeSprites[6].setPosition( Globals.mWidth - 6, 10 );
		
				objectManager.addObject( timeSprites[0] );
				objectManager.addObject( timeSprites[1] );
				objectManager.addObject( timeSprites[2] );
				objectManager.addObject( timeSprites[3] );
				objectManager.addObject( timeSprites[4] );
				objectManager.addObject( timeSprites[5] );
				objectManager.addObject( timeSprites[6] );
			}
	
			// Setup lap timer HUD elements
		
			laptimeSprites = new Sprite[7];

			laptimeSprites[0] = new Sprite( overlayImage, 8, 8 );
			laptimeSprites[1] = new Sprite( overlayImage, 8, 8 );
			laptimeSprites[2] = new Sprite( overlayImage, 8, 8 );
			laptimeSprites[3] = new Sprite( overlayImage, 8, 8 );
			laptimeSprites[4] = new Sprite( overlayImage, 8, 8 );
			laptimeSprites[5] = new Sprite( overlayImage, 8, 8 );
			laptimeSprites[6] = new Sprite( overlayImage, 8, 8 );

			laptimeSprites[0].setFrame( 0 );
			laptimeSprites[1].setFrame( 10 );
			laptimeSprites[2].setFrame( 0 );
			laptimeSprites[3].setFrame( 0 );
			laptimeSprites[4].setFrame( 11 );
			laptimeSprites[5].setFrame( 0 );
			laptimeSprites[6].setFrame( 0 );
	
			laptimeSprites[0].setPosition( Globals.mWidth - 26, 1 );
			laptimeSprites[1].setPosition( Globals.mWidth - 23, 1 );
			laptimeSprites[2].setPosition( Globals.mWidth - 20, 1 );
			laptimeSprites[3].setPosition( Globals.mWidth - 16, 1 );
			laptimeSprites[4].setPosition( Globals.mWidth - 13, 1 );
			laptimeSprites[5].setPosition( Globals.mWidth - 10, 1 );
			laptimeSprites[6].setPosition( Globals.mWidth - 6, 1 );
	
			objectManager.addObject( laptimeSprites[0] );
			objectManager.addObject( laptimeSprites[1] );
			objectManager.addObject( laptimeSprites[2] );
			objectManager.addObject( laptimeSprites[3] );
			objectManager.addObject( laptimeSprites[4] );
			objectManager.addObject( laptimeSprites[5] );
			objectManager.addObject( laptimeSprites[6] );
		}
		catch( Exception e )
		{
			System.out.println( "E : " + e );
		}

		time = 0;
		freeze_time = 0;
		
		finish_order = new int[4];
		finish_position = 0;
		// Best time stored for the current level.
		fastest_lap = Globals.mFastestTime[Globals.mGameLevel];

		// Position ourselves properly
		
		xpos = (karts[0].xpos >> 8) - (Globals.mWidth >> 1);
		ypos = (karts[0].ypos >> 8) - (Globals.mHeight >> 1);
		
		// Fill the background buffer for the start position
		
		background.fillBuffer( xpos, ypos );
		
		System.out.println( "World::done" );
		
		System.gc();
		}
		catch( Exception e )
		{
			// Keeps the failure text so it can still be read after construction returns.
			System.out.println( "Exc : " + e );
			
			errorText = e.toString();
			errorMessage = e.getMessage();
			
			e.printStackTrace();
		}
	}

	/**
	 * Clears every reference so the race's images and arrays can be collected; update() and draw()
	 * read these fields, so neither may run afterwards.
	 */
	public void dispose()
	{
		int x;

		// Dismantle the HUD

		for( x = 0; x < 5; x++ )
		{
			hudSprites[x] = null;
		}

		hudSprites = null;
		
		// Same condition as in the constructor, because timeSprites exists only in that mode.
		if( Globals.mMode == Globals.GAMEMODE_GRAND_PRIX )
		{
			// Dismantle the HUD

			for( x = 0; x < 7; x++ )
			{
				timeSprites[x] = null;
			}

			timeSprites = null;
		}

		// Dismantle the HUD

		for( x = 0; x < 7; x++ )
		{
			laptimeSprites[x] = null;
		}

		laptimeSprites = null;
	
		powerUpSprite = null;

		// Release weapon sprites

		for( x = 0; x < 4; x++ )
		{
			weaponSprites[x] = null;
		}

		weaponSprites = null;
	
		// Release kart sprites

		for( x = 0; x < 4; x++ )
		{
			kartSprites[x] = null;
		}

		kartSprites = null;

		// Release kart images

		for( x = 0; x < 4; x++ )
		{
			kartImages[x] = null;
		}

		kartImages = null;

		// Release karts

		for( x = 0; x < 4; x++ )
		{
			karts[x] = null;
		}

		karts = null;

		// Release weapons

		for( x = 0; x < 4; x++ )
		{
			weapons[x] = null;
		}

		weapons = null;
	
		background = null;
		
		objectManager = null;
		
		collisionData = null;
		waypointData = null;
		zoneData = null;
		
		finish_order = null;
		
		System.gc();
	}

	/**
	 * Returns kart indices sorted by ascending ypos, so slot 0 gets the kart highest on the map.
	 */
	private int[] rankKartsByY()
	{
		int[] result;
		int i;
		int temp;
		boolean changed;

		result = new int[4];

		result[0] = 0;
		result[1] = 1;
		result[2] = 2;
		result[3] = 3;

		changed = false;

		// Adjacent-swap passes; each later pass runs only if the previous one swapped, and three
		// passes always sort four entries.
		for( i = 0; i < 3; i++ )
		{
			if( karts[result[i]].ypos > karts[result[i + 1]].ypos )
			{
				temp = result[i];
				result[i] = result[i + 1];
				result[i + 1] = temp;

				changed = true;
			}
		}

		if( changed )
		{
			changed = false;

			for( i = 0; i < 3; i++ )
			{
				if( karts[result[i]].ypos > karts[result[i + 1]].ypos )
				{
					temp = result[i];
					result[i] = result[i + 1];
					result[i + 1] = temp;

					changed = true;
				}
			}
		}

		if( changed )
		{
			for( i = 0; i < 3; i++ )
			{
				if( karts[result[i]].ypos > karts[result[i + 1]].ypos )
				{
					temp = result[i];
					result[i] = result[i + 1];
					result[i + 1] = temp;
				}
			}
		}

		return result;
	}

	public void update()
	{
		int order[];
		int i = 0;
	
		xpos = (karts[0].xpos >> 8) - (Globals.mWidth >> 1);
		ypos = (karts[0].ypos >> 8) - (Globals.mHeight >> 1);

		// Looks ahead by the average of this and last frame's velocity in pixels; xvel 512 and
		// old_xvel 512 give 1024 >> 9 = 2 pixels.
		xpos += (karts[0].xvel + karts[0].old_xvel) >> 9;
		ypos += (karts[0].yvel + karts[0].old_yvel) >> 9;

		// Update karts in draw order
		
		order = rankKartsByY();
		
		// Slot i shows the image of the kart ranked i, so each kart keeps its own picture while
		// changing slot.
		kartSprites[0].mImage = kartImages[order[0]];
		kartSprites[1].mImage = kartImages[order[1]];
		kartSprites[2].mImage = kartImages[order[2]];
		kartSprites[3].mImage = kartImages[order[3]];
		
		// Each kart positions the sprite it was handed relative to the view.
		karts[order[0]].update( kartSprites[0], xpos, ypos );
		karts[order[1]].update( kartSprites[1], xpos, ypos );
		karts[order[2]].update( kartSprites[2], xpos, ypos );
		karts[order[3]].update( kartSprites[3], xpos, ypos );
		
		weapons[0].update( xpos, ypos );
		weapons[1].update( xpos, ypos );
		weapons[2].update( xpos, ypos );
		weapons[3].update( xpos, ypos );

		// Update Power-Up Box
		
		if( karts[0].power_up != -1 )
		{
			// The held power-up number picks the box frame, shown in the bottom-left corner.
			powerUpSprite.setFrame( karts[0].power_up );
			powerUpSprite.setPosition( 1, Globals.mHeight - 17 );
		}
		else
		{
			// At -16 the 16-pixel box lies fully off screen.
			powerUpSprite.setPosition( -16, -16 );
		}
		
		// Update lap indicator

		if( karts[0].lap < Globals.mNumLaps )
		{
			// Shows the lap in progress counting from 1, kept to one digit; once lap reaches
			// mNumLaps the total is shown instead.
			hudSprites[2].setFrame( (karts[0].lap + 1) % 10 );
		}
		else
		{
			hudSprites[2].setFrame( Globals.mNumLaps );
		}
		
		// Update Background
		
		background.setPositionInMap( xpos, ypos );

		// Update Timer
		
		if( Globals.mMode == Globals.GAMEMODE_GRAND_PRIX )
		{
			// Digits are units of 60000, tens of 10000 modulo 6, then 1000, 100 and 10, i.e.
			// m:ss:hh for a millisecond count; 83456 shows 1, 2, 3, 4, 5.
			i = time / 60000;
			timeSprites[0].setFrame( i % 10 );
			i = time / 10000;
			timeSprites[2].setFrame( i % 6 );
			i = time / 1000;
			timeSprites[3].setFrame( i % 10 );
			i = time / 100;
			timeSprites[5].setFrame( i % 10 );
			i = time / 10;
			timeSprites[6].setFrame( i % 10 );
		}

		// Update lap timer unless it is frozen
		
		if( freeze_time == 0 )
		{
			// Same digit breakdown as the race timer, from laptime.
			i = laptime / 60000;
			laptimeSprites[0].setFrame( i % 10 );
			i = laptime / 10000;
			laptimeSprites[2].setFrame( i % 6 );
			i = laptime / 1000;
			laptimeSprites[3].setFrame( i % 10 );
			i = laptime / 100;
			laptimeSprites[5].setFrame( i % 10 );
			i = laptime / 10;
			laptimeSprites[6].setFrame( i % 10 );
		}
		else
		{
			// Holds the shown lap time for as many updates as freeze_time started at.
			freeze_time--;
		}
	}
	
	/**
	 * Clip and colour are reset afterwards so whatever draws next starts from a full-screen clip
	 * and white.
	 */
	public void draw( Graphics g )
	{
		g.setClip( 0, 0, Globals.mWidth, Globals.mHeight );

		// Draw all objects
		
		objectManager.paint( g, 0, 0 );
		
		// Clean up after yourself (independent of state!)

		g.setClip( 0, 0, Globals.mWidth, Globals.mHeight );
		g.setColor( 0xFFFFFF );
	}

	/**
	 * Returns the 2-bit collision value of the pixel under fixed-point (x, y).
	 */
	public int getCollision( int x, int y )
	{
		int tile_x;
		int tile_y;
		int tile;
		byte data;
		
		// Pixel column within the tile times two, giving the bit offset of that pixel's 2-bit
		// value.
		tile_x = (x >> 7) & 0xE;
		tile_y = (y >> 8) & 0x7;
		
		// Map cell from x >> 11 and y >> 11, each wrapped to 0 to 63.
		tile = tileMap[((x >> 11) & 0x3F) + (((y >> 11) & 0x3F) << 6)] - 0;
		
		// Pixel columns 4 to 7 are in the row's second byte; masking to 7 gives shift 0 to 6
		// there. Example: pixel x 29 is column 5, offset 10, so byte 1 is used with shift 2.
		if( tile_x >= 8 )
		{
			data = collisionData[(tile << 4) + (tile_y << 1) + 1];
			tile_x &= 0x7;
		}
		else
		{
			data = collisionData[(tile << 4) + (tile_y << 1) + 0];
		}
		
		return (data >> tile_x) & 3;
	}

	/**
	 * True when the tile under (x, y) lies inside waypoint zone's rectangle, edges included.
	 */
	public boolean inWaypoint( int zone, int x, int y )
	{
		int tile_x;
		int tile_y;

		tile_x = x >> 11;
		tile_y = y >> 11;
		
		// waypoint coordinates
		
		zone = zone << 2;
		
		// Waypoint zone starts at byte 4*zone+1 because byte 0 holds the count.
		if( tile_x < waypointData[zone + 1] )
		{
			return false;
		}
		
		if( tile_y < waypointData[zone + 2] )
		{
			return false;
		}
		
		if( tile_x > waypointData[zone + 3] )
		{
			return false;
		}

		if( tile_y > waypointData[zone + 4] )
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Centre of the waypoint rectangle: middle tile of x0 and x1, plus 1024 (half a tile). x0 4
	 * and x1 7 give 1024 + (5 << 11) = 11264, pixel 44.
	 */
	public int getWaypointX( int zone )
	{
		zone = zone << 2;
		return 1024 + (((waypointData[zone + 1] + waypointData[zone + 3]) >> 1) << 11);
	}

	public int getWaypointY( int zone )
	{
		zone = zone << 2;
		return 1024 + (((waypointData[zone + 2] + waypointData[zone + 4]) >> 1) << 11);
	}
	
	/**
	 * Same inclusive rectangle test as inWaypoint, against zoneData.
	 */
	public boolean inZone( int zone, int x, int y )
	{
		int tile_x;
		int tile_y;

		tile_x = x >> 11;
		tile_y = y >> 11;
		
		// zone coordinates
		
		zone = (zone + 8) << 2;
		
		// zone is now 4*(zone+8), so zone 0 is read from bytes 33 to 36, after the start slots.
		if( tile_x < zoneData[zone + 1] )
		{
			return false;
		}
		
		if( tile_y < zoneData[zone + 2] )
		{
			return false;
		}
		
		if( tile_x > zoneData[zone + 3] )
		{
			return false;
		}

		if( tile_y > zoneData[zone + 4] )
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Places a kart at start slot zone and turns it toward that slot's second rectangle.
	 */
	public void setStartPos( int zone, Kart kart )
	{
		int tile_x0;
		int tile_y0;
		int tile_x1;
		int tile_y1;

		// In any mode other than 0, every kart except karts[0] goes to the map origin with angle
		// 0.
		if( (Globals.mMode != 0) && (kart != karts[0]) )
		{
			kart.xpos = 0;
			kart.ypos = 0;
			
			kart.angle = 0;
			
			return;
		}
		
		zone = zone << 3;
		
		// Each slot takes 8 bytes: two rectangles whose tile centres are the start point and the
		// point to face.
		tile_x0 = (zoneData[zone + 1] + zoneData[zone + 3]) >> 1;
		tile_y0 = (zoneData[zone + 2] + zoneData[zone + 4]) >> 1;
		
		tile_x1 = (zoneData[zone + 5] + zoneData[zone + 7]) >> 1;
		tile_y1 = (zoneData[zone + 6] + zoneData[zone + 8]) >> 1;
		
		// Tile to fixed point plus half a tile (1 << 10) and half a pixel (1 << 7).
		kart.xpos = (tile_x0 << 11) + (1 << 10) + (1 << 7);
		kart.ypos = (tile_y0 << 11) + (1 << 10) + (1 << 7);
		
		tile_x0 = (tile_x1 << 11) + (1 << 10) + (1 << 7);
		tile_y0 = (tile_y1 << 11) + (1 << 10) + (1 << 7);
		
		// Angle from the offset between the two centres; the x difference is negated and the y
		// difference doubled before Globals.getAngle.
		kart.angle = Globals.getAngle( -(tile_x0 - kart.xpos), (kart.ypos - tile_y0) << 1, 0, -1 );
	}
	
	/**
	 * Drops a gum weapon at parent's position that stays still for 25 frames.
	 */
	public void createGum( Kart parent )
	{
		int i;

		// Get a free weapon object:P
		
		i = 0;
		
		// Takes the first weapon whose frames counter is 0; if all four are busy, i reaches 4 and
		// nothing is launched.
		while( i < 4 )
		{
			if( weapons[i].frames == 0 )
			{
				break;
			}

			i++;
		}

		// Config object
		
		if( i != 4 )
		{
			// Setting frames nonzero marks the slot busy until the weapon counts it down.
			weapons[i].parent = parent;
			weapons[i].frames = 25;
			
			weapons[i].xpos = parent.xpos;
			weapons[i].ypos = parent.ypos;
			
			weapons[i].xvel = 0;
			weapons[i].yvel = 0;
			
			weapons[i].sprite.setFrame( 15 );
		}
	}

	/**
	 * Launches an egg for 15 frames from parent's position.
	 */
	public void fireEgg( Kart parent )
	{
		int i;
		
		// Get a free weapon object:P
		
		i = 0;
		
		while( i < 4 )
		{
			if( weapons[i].frames == 0 )
			{
				break;
			}

			i++;
		}

		// Config object
		
		if( i != 4 )
		{
			weapons[i].parent = parent;
			weapons[i].frames = 15;
			
			weapons[i].xpos = parent.xpos;
			weapons[i].ypos = parent.ypos;
			
			// Adds SIN[angle] scaled by 16 to the kart's x velocity and the negated SIN[angle +
			// 64] scaled by 16 to its y velocity, so the egg carries the kart's motion; SIN must
			// have entries up to angle + 64.
			weapons[i].xvel = parent.xvel + (Globals.SIN[parent.angle] << 4);
			weapons[i].yvel = parent.yvel + (-Globals.SIN[parent.angle + 64] << 4);
			
			weapons[i].sprite.setFrame( 16 );
		}
	}
	
	/**
	 * Scores each kart, sorts finish_order by score highest first, and stores kart 0's place in
	 * Globals.
	 */
	public void calculatePositions()
	{
		int i;
		int score[];
		int ii;
		int temp;
		boolean changed;
	
		score = new int[4];
		
		for( i = 0; i < 4; i++ )
		{
			finish_order[i] = i;
			
			if( karts[i].finished != -1 )
			{
				// A lower finished value gives a higher score; 1 << 30 is above any racing score
				// with lap at most 3, since 3 << 28 is smaller.
				score[i] = (1 << 30) - karts[i].finished;
			}
			else
			{
				// Lap in the top bits, then waypoint, minus distance to target; lap 2, waypoint 5,
				// distance 3000 give (2 << 28) | 5239880. Fields stay apart while waypoint is
				// below 256 and the distance is smaller than waypoint << 20.
				score[i] = (karts[i].lap << 28) | ((karts[i].waypoint << 20) - karts[i].distanceToTarget());
			}
		}
	
		// Ranking: highest score is first.
	
		changed = false;
		
		// Same three conditional adjacent-swap passes as rankKartsByY, ordered by descending
		// score.
		for( ii = 0; ii < 3; ii++ )
		{
			if( score[finish_order[ii]] < score[finish_order[ii + 1]] )
			{
				temp = finish_order[ii];
				finish_order[ii] = finish_order[ii + 1];
				finish_order[ii + 1] = temp;

				changed = true;
			}
		}
		
		if( changed )
		{
			changed = false;
			
			for( ii = 0; ii < 3; ii++ )
			{
				if( score[finish_order[ii]] < score[finish_order[ii + 1]] )
				{
					temp = finish_order[ii];
					finish_order[ii] = finish_order[ii + 1];
					finish_order[ii + 1] = temp;

					changed = true;
				}
			}
		}

		if( changed )
		{
			for( ii = 0; ii < 3; ii++ )
			{
				if( score[finish_order[ii]] < score[finish_order[ii + 1]] )
				{
					temp = finish_order[ii];
					finish_order[ii] = finish_order[ii + 1];
					finish_order[ii + 1] = temp;
				}
			}
		}
	
		// Set the human player's result globally

		finish_position = 4;
		
		ii = 0;
		
		// finish_order holds each of 0 to 3 once, so kart 0 is always found and ii stops below 4.
		while( ii < 4 )
		{
			if( finish_order[ii] == 0 )
			{
				break;
			}
			
			ii++;
		}
		
		// Zero-based: 0 means first place.
		Globals.mFinishPosition = ii;
	}
}
